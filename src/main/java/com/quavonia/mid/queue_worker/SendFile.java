/*
 * Offers one local file, named by the "name" parameter, to a single remote HTTP client. If the
 * file exists, a server socket opens on a free port, and its port and host go into the result. The
 * worker then waits for one connection and hands it to a request handler on its own thread, which
 * is forced to serve only that file. The listening socket is then closed.
 */
package com.quavonia.mid.queue_worker;

import com.glide.communications.HTTPRequestHandler;
import com.glide.util.HostUtil;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;

import org.w3c.dom.Element;

public class SendFile extends AWorker
{
	private static final Logger fLogger = LoggerFactory.getLogger(SendFile.class);

	private static final String LISTENING = "listening";
	private static final String PORT = "port";

	/**
	 * Milliseconds, so 120000 is two minutes. It is used as the accept timeout.
	 */
	private int waitTime = 120000;

	private String fFileName;

	/**
	 * Standard constructor -- called to start worker.
	 */
	public SendFile(Map<String, String> parameters)
	{
		super(parameters);
	}

	/**
	 * Do the work
	 */
	@Override
	public void process()
	{
		fFileName = getParameter("name");

		if (! new File(fFileName).exists())
		{
			Element result = newResult();
			setCurrent(result);
			setAttribute("name", fFileName);
			setAttribute("error_string", "File not found");
			pop();
			return;
		}

		listenAndServe();

	}

	public void listenAndServe()
	{
		int myPort = 0;
		Element result = newResult();
		setCurrent(result);

		ServerSocket serv = null;
		boolean popped = false;
		try
		{
			// Port 0 asks the system for any free port; getLocalPort() then gives the number
			// actually bound.
			serv = new ServerSocket(myPort);
			myPort = serv.getLocalPort();
			serv.setSoTimeout(waitTime);

			if (serv.isBound())
			{
				setAttribute(LISTENING, "true");
				setAttribute(PORT, myPort + "");
				setAttribute("host", HostUtil.getIPAddress());
				// The result is popped before the blocking accept(), so the listening port and
				// host are final before the wait. popped records this for the error paths.
				pop();
				popped = true;

				fLogger.info("Accepting a connection on " + myPort + " for " + fFileName);
				Socket sock = serv.accept();

				try
				{
					HTTPRequestHandler request = new HTTPRequestHandler(sock);

					// don't let them try and get another file
					request.setForceFile(fFileName);

					Thread thread = new Thread(request);
					thread.start();
				}
				catch (Exception e)
				{
					System.out.println(e);
				}
			}
			else
			{
				setAttribute("error_string", "Unable to bind port");
				pop();
			}
		}
		catch (SocketTimeoutException e)
		{
			fLogger.info("No connection on port " + myPort + ", closed socket");
			// accept() is the only step that times out here, and it runs after the pop, so the
			// result is made current again before the error attribute is added.
			setCurrent(result);
			setAttribute("error_string", "Timeout while waiting for connection");
			pop();
		}
		catch (IOException e)
		{
			fLogger.error(e);
			// An IOException may come before or after the pop. Only in the latter case must the
			// result be made current again.
			if (popped)
				setCurrent(result);
			setAttribute("error_string", "Unable to bind port");
			pop();
		}
		finally
		{
			if (serv != null)
			{
				try
				{
					// Closing the listening socket stops further connections. The accepted socket
					// belongs to the handler thread.
					serv.close();
				}
				catch (IOException e)
				{
					fLogger.error(e);
				}
			}
		}
	}
}
