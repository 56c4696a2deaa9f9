/*
 * Keeps a Quartz scheduler from the Spring context running until stop is called. start loads
 * applicationContext.xml and scheduler.xml, starts the schedulerFactory bean and then blocks,
 * polling the stopped flag. stop runs on another thread: it sets that flag, shuts down
 * clientExample and the scheduler, and closes the context.
 */
package hu.gov.taltatia.ebt.client.backend.run;

import hu.gov.taltatia.ebt.client.backend.logic.ClientExampleImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.impl.StdScheduler;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ScheduledClient {

	private final static Log log = LogFactory.getLog(ScheduledClient.class);

	private final static Integer SLEEP_TIME_MS = 2000;
	private final static Integer FATAL_ERROR = 10;

	private static boolean started = false;
	/**
	 * volatile, so the polling loop in start sees the write that stop makes on another thread.
	 */
	private static volatile boolean stopped = false;
	private static StdScheduler scheduler;
	private static ClassPathXmlApplicationContext ctx;
	private static ClientExampleImpl clientExample;

	public synchronized static void start(String[] args) {
		if (log.isInfoEnabled())
			log.info("start method called");

		// A second call returns at once without building another context.
		if (started) {
			log.error("Already started!");
			return;
		}

		try {
			started = true;

			ctx = new ClassPathXmlApplicationContext( //
					new String[] { "/applicationContext.xml", "/scheduler.xml" });
			scheduler = (StdScheduler) ctx.getBean("schedulerFactory");
			clientExample = (ClientExampleImpl) ctx.getBean("clientExample");

			scheduler.start();

			// block until stop() is called
			while (!stopped) {
				try {
					// Interrupts are swallowed and the loop continues. Only stop ends the wait,
					// and the flag is checked every 2000 ms.
					Thread.sleep(SLEEP_TIME_MS);
				} catch (InterruptedException ie) {
				}
			}

		} catch (Throwable e) {
			log.error("Unexpected error!", e);
			System.exit(FATAL_ERROR);
		} finally {
			if (log.isInfoEnabled())
				log.info("start method finished");
		}

	}

	/**
	 * Not synchronized because start holds the class monitor while it loops, so a synchronized
	 * stop would wait for it forever.
	 */
	public static void stop(String[] args) throws Exception {
		if (log.isInfoEnabled())
			log.info("stop method called");

		try {
			stopped = true;

			clientExample.setShutdown(true);
			// Passing true makes Quartz wait for running jobs to complete before shutdown returns.
			scheduler.shutdown(true);

		} catch (Throwable e) {
			log.error("Unexpected error!", e);
		} finally {

			if (ctx != null)
				ctx.close();

			if (log.isInfoEnabled())
				log.info("stop method finished");
		}

	}

	public static void main(String[] args) throws Exception {
		start(args);
	}

}
