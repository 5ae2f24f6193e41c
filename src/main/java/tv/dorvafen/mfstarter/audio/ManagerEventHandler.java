/*
 * Event handler that keeps the AgoraVoiceManager it was created for.
 */
package tv.dorvafen.mfstarter.audio;

class ManagerEventHandler extends EventHandler {

    final AgoraVoiceManager manager;

    ManagerEventHandler(AgoraVoiceManager managerValue) {
        manager = managerValue;
    }
}
