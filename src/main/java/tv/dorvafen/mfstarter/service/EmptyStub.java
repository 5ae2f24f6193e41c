package tv.dorvafen.mfstarter.service;

/**
 * Declares no members, so it holds no state or behaviour.
 */
class EmptyStub {
}
