/*
 * Command-line entry point for a repeated test run. It reads a channel name (-c) and a template
 * file path (-p), both required, and an optional wait in milliseconds (-w). It then starts a
 * Spring context from two classpath XML files and calls process on the scheduledTester bean in a
 * loop, with a pause between calls. The loop stops once input appears on standard input.
 */
package hu.gov.taltatia.ebt.client.backend.run;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class Tester {

    private static final Log log = LogFactory.getLog(Tester.class);
    private static final String HELP = "EBT kliens teszt\n\nHasznalat:\n\ntester.bat\n"
            + "-c channelName         csatornanev\n"
            + "-p vhr_template_file   VHR valasz sablon xml file\n"
            + "(-w wait time, > 0)\n";
    /**
     * Exit code for every usage error: a missing -c or -p, a non-positive -w, or an unparsable
     * command line.
     */
    private static Integer FATAL_ERROR = 10;
    /**
     * Default pause between runs, used when -w is absent: 61000 ms, which is 61 s.
     */
    private static final int WAIT_TIME = 61000;

    public static void main(String[] args) throws Exception {
        // create Options object
        Options options = new Options();
        options.addOption("c", true, "channel");
        options.addOption("p", true, "parameterfile");
        options.addOption("w", true, "waittime");

        String channel = null;
        String parameterFilePath = null;
        long waitTime = WAIT_TIME;

        CommandLineParser parser = new BasicParser();
        try {
            // parse the input arguments
            CommandLine cmd = parser.parse(options, args);
            if (cmd.hasOption("c")) {
                channel = cmd.getOptionValue("c");
            } else {
                System.err.println(HELP);
                System.exit(FATAL_ERROR);
            }
            if (cmd.hasOption("p")) {
                parameterFilePath = cmd.getOptionValue("p");
            } else {
                System.err.println(HELP);
                System.exit(FATAL_ERROR);
            }
            if (cmd.hasOption("w")) {
                // A non-numeric value makes the Long constructor throw NumberFormatException,
                // which is not a ParseException, so it leaves main instead of printing the help
                // text.
                waitTime = new Long(cmd.getOptionValue("w"));
                if (waitTime <= 0) {
                    System.err.println(HELP);
                    System.exit(FATAL_ERROR);
                }
            }
        } catch (ParseException exp) {
            System.err.println(HELP);

            // oops, something went wrong
            System.exit(FATAL_ERROR);
        }
        ClassPathXmlApplicationContext ctx = null;
        try {
            ctx = new ClassPathXmlApplicationContext(new String[]{"/applicationContext.xml", "/scheduler.xml"});

            ScheduledTester tester = (ScheduledTester) ctx.getBean("scheduledTester");
            // Stdin is checked once per cycle, so pressing Enter stops the loop only after the
            // current process call and sleep finish, up to waitTime later.
            while (System.in.available() == 0) {
                tester.process(parameterFilePath, channel);
                Thread.sleep(waitTime);
            }
        } finally {
            // Runs even when process or the sleep throws, so the Spring context is closed on both
            // normal and abnormal exit.
            if (ctx != null) {
                ctx.close();
            }
        }
        System.exit(0);
    }
}
