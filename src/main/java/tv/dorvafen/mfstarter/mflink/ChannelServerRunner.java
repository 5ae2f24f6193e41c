/*
 * Creates the single channel server on port 9439 if it does not exist yet and runs it on the
 * calling thread. The running flag keeps a second call from starting it twice.
 */
package tv.dorvafen.mfstarter.mflink;

import java.net.InetSocketAddress;

import tv.dorvafen.mfstarter.utils.Logger;

final class ChannelServerRunner
  implements Runnable
{
  @Override
  public void run()
  {
    if (MFLinkChannelServer.instance == null) {
      MFLinkChannelServer.instance = new MFLinkChannelServer(new InetSocketAddress(9439));
      // a restarted app binds again while the last one's connections linger
      MFLinkChannelServer.instance.setReuseAddr(true);
    }
    if (!MFLinkChannelServer.instance.running)
    {
      Logger.d("MFLink-MFLinkChannelServer", "run MFLinkChannelServer");
      MFLinkChannelServer.instance.running = true;
      // run() blocks this thread for as long as the server serves.
      MFLinkChannelServer.instance.run();
    }
  }
}
