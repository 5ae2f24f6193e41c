// Stand-in for the chat cloud's SDK (its server can't be had here): the base of a message's content.
package io.rong.imlib.model;

public abstract class MessageContent {
}
