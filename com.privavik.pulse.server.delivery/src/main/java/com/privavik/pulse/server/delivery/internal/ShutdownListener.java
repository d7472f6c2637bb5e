/*
 * Listens on a loopback-only socket for a local request to stop the server and, once the request
 * is checked, hands the shutdown to ShutdownService. The socket binds to a free port that the OS
 * picks, and the port is published through DeliveryServerApplicationControl. Each connection's
 * byte sequence is compared with the expected one, and a connection whose sequence does not match
 * is closed and ignored. On a match, a participant holding the connection is registered before
 * shutdown is requested. When that participant is stopped, it arms a forced halt 10 seconds out
 * and writes the success byte back to the requester.
 */
package com.privavik.pulse.server.delivery.internal;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.service.IShutdownParticipant;
import com.privavik.pulse.common.service.ShutdownService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.equinox.app.IApplication;

/**
 * Listens for a shutdown event request.
 */
public class ShutdownListener implements Runnable {

  /**
   * Owns both the requester's connection and the listening socket, and closes both once the reply
   * is sent.
   */
  private final class NotifySuccessfulShutdownListener implements IShutdownParticipant {
    private final Socket socket;
    private final ServerSocket serverSocket;

    private NotifySuccessfulShutdownListener( Socket socket, ServerSocket serverSocket ) {
      this.socket = socket;
      this.serverSocket = serverSocket;
    }

    @Override
    public void stopped() {
      try {
        // create a thread to ensure we shut down in the time necessary
        new EnsureCompleteShutdownThread( System.currentTimeMillis() + 10000 ).start(); 
      } catch( Exception e ) {
        DeliveryLog.io().log( Level.WARNING, "Unable to start thread to ensure complete server shutdown", e );
      }
      
      // let the originator know we performed a successful shutdown
      try {
        DeliveryLog.io().info( "Notifying requesting shutdown that shutdown was complete" );
        OutputStream os = socket.getOutputStream();
        os.write( DeliveryServerApplicationControl.SHUTDOWN_SUCCESS );
        os.flush();
        socket.close();
        // Closing the server socket releases the published shutdown port.
        serverSocket.close();
      } catch( IOException e ) {
        // A failed reply is only logged, and shutdown carries on.
        DeliveryLog.io().log( Level.WARNING, "Unable to notify of clean shutdown" );
      }
    }

    @Override
    public int getWeight() {
      return 99;
    }
  }

  private final class EnsureCompleteShutdownThread extends Thread {
    private long stopAt;
    public EnsureCompleteShutdownThread( long stopAt ) {
      // The thread is a daemon, so it does not itself keep the VM running.
      setDaemon( true );
      setPriority( Thread.MAX_PRIORITY );
      this.stopAt = stopAt;
    }

    public void run() {
      try {
        long sleepTill = stopAt - System.currentTimeMillis();
        // If 100 ms or less remains, it halts at once; an interrupted sleep is caught below, which
        // ends the thread without halting.
        if ( sleepTill > 100 ) {
          Thread.sleep( sleepTill ); // wait in hopes that the VM shut down without us
        }
        Runtime.getRuntime().halt( 0 ); // force the VM to shut down
      } catch( Exception e ) {
      }
    }
  }

  private final Logger logger;

  /**
   * Creates a new listener for a shutdown event request.
   * @param logger The server logger, cannot be <code>null</code>.
   */
  public ShutdownListener( Logger logger ) {
    this.logger = logger;
  }

  /**
   * Starts listening on the thread that is called.
   */
  public void run() {
    try {
      ServerSocket serverSocket;
      try {
        byte[] localAddress = new byte[] { 127, 0, 0, 1 };
        InetAddress address = InetAddress.getByAddress( localAddress );

        serverSocket = new ServerSocket( 0, 50, address );
        DeliveryServerApplicationControl.getInstance().setShutdownPort( serverSocket.getLocalPort() );
      } catch( IOException e ) {
        logger.log( Level.WARNING, "Could not initialize shutdown listener, 'stop' command line argument will not function." );
        // The thread ends here, leaving no shutdown listener running.
        return;
      }

      while( true ) {
        try {
          Socket socket = serverSocket.accept();
          logger.log( Level.INFO, "Received connection for shutdown event; validating request" );

          byte[] inboundSequence;
          try {
            inboundSequence = DeliveryServerApplicationControl.readShutdownSequence( socket );
          } catch( IOException e ) {
            socket.close();
            // The rethrow reaches the outer handler, which keeps looping because the server socket
            // is still open.
            throw e;
          }
          if( Arrays.equals( DeliveryServerApplicationControl.getInstance().getShutdownSequence(), inboundSequence ) ) {
            logger.log( Level.INFO, "Received valid shutdown request sequence" );
          } else {
            // keep listening
            socket.close();
            continue;
          }

          try {
            // The participant is registered before shutdown() is called so that it is part of this
            // shutdown.
            ShutdownService.getInstance()
                .addShutdownParticipant( new NotifySuccessfulShutdownListener( socket, serverSocket ) );

            logger.log( Level.INFO, "Requesting shutdown of the system via shutdown service" );
            ShutdownService.getInstance().shutdown();
            // The listener stops here, leaving the socket open for the participant to answer on.
            return;
          } catch( Exception e ) {
            /*
             * cannot rely on the shutdown service, just stop
             */
            logger.log( Level.WARNING, "Could not shut down the server cleanly, forcing a shutdown." );
            // The requester gets no success byte on this path.
            System.exit( IApplication.EXIT_OK );
            return;
          }
        } catch( IOException e ) {
          // A closed server socket cannot accept again, so a fresh daemon thread reruns this
          // listener, which binds and publishes a new port.
          if( serverSocket.isClosed() ) {
            logger.log( Level.WARNING, "Could not listen for shutdown requests, restarting the shutdown listener.", e );

            // keep trying to listen, the server socket was closed
            Thread thread = new Thread( this );
            thread.setDaemon( true );
            thread.start();
            return;
          } else {
            logger.log( Level.INFO,
                "An interruption in the ability to listen for shutdown requests was detected, continuing.", e );
          }
        }
      }
    } catch( RuntimeException e ) {
      logger.log( Level.WARNING,
          "Encountered unexpected problems while listening for the shutdown sequence, server 'stop' is disabled.", e );
    }
  }
}
