/*
 * Runs one client operation chosen on the command line and ends the process with a status code.
 * Commons CLI parses the arguments: -o names the command and must be present, while -c names a
 * channel and is checked only for the commands that work on one. Once the arguments pass, main
 * loads the Spring context from applicationContext.xml and takes the clientExample bean. It then
 * calls the method that matches the command and passes that method's status code value to
 * System.exit. Every argument error and every unexpected failure exits with FATAL_ERROR instead.
 */
package hu.gov.taltatia.ebt.client.backend.run;

import hu.gov.taltatia.ebt.client.backend.BackendConstants;
import hu.gov.taltatia.ebt.client.backend.logic.ClientExample;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class Console {

	private final static Log log = LogFactory.getLog(Console.class);

	/**
	 * Exit code 10, shared by every argument error, unknown command and uncaught failure in main.
	 */
	private static Integer FATAL_ERROR = 10;

	/**
	 * Command words given after -o. main compares them with equalsIgnoreCase, so "UP" and "up"
	 * select the same operation.
	 */
	private static final String COMMAND_CONNTESZT = "conn";
	private static final String COMMAND_UPLOAD = "up";
	private static final String COMMAND_DOWNLOAD = "down";
	private static final String COMMAND_PREPARE = "prep";
	private static final String COMMAND_PROCESS = "proc";
	private static final String COMMAND_SIGNTEST = "st";
	private static final String COMMAND_ENCRYPTTEST = "et";
	private static final String COMMAND_DOWNLOADCERTS = "dc";
	private static final String COMMAND_CLIENTSTORAGETESZT = "cst";
	private static final String COMMAND_CLIENTBACKENDTESZT = "cbt";
	private static final String COMMAND_IMPORT = "imp";
	private static final String COMMAND_MIGRATE = "mig";

	/**
	 * Usage text logged after each argument error. The command words come from the constants
	 * above, so the help lists the same words that main accepts.
	 */
	private static final String HELP = "EBT kliens\n" //
			+ "\n" //
			+ "Hasznalat:\n" //
			+ "\n" //
			+ "Kapcsolati teszt:                -o " + COMMAND_CONNTESZT + "\n" //
			+ "Letoltes:                        -o " + COMMAND_DOWNLOAD + " -c channelName\n" //
			+ "Letoltott uzenet feldolgozasa:   -o " + COMMAND_PROCESS + " -c channelName\n" //
			+ "Uzenet elokeszitese feltoltesre: -o " + COMMAND_PREPARE + " -c channelName\n" //
			+ "Feltoltes:                       -o " + COMMAND_UPLOAD + " -c channelName\n" //
			+ "Alairas/ellenorzes teszt:        -o " + COMMAND_SIGNTEST + " -c channelName\n" //
			+ "Titkositas/feloldas teszt:       -o " + COMMAND_ENCRYPTTEST + " -c channelName\n" //
			+ "Client storage teszt:            -o " + COMMAND_CLIENTSTORAGETESZT + "\n" //
			+ "Client backend teszt:            -o " + COMMAND_CLIENTBACKENDTESZT + "\n" //
			+ "Tanusitvanyok letoltese:         -o " + COMMAND_DOWNLOADCERTS + " -c channelName\n" //
			+ "Importalas:                      -o " + COMMAND_IMPORT + "\n" //
			+ "Migralas:                        -o " + COMMAND_MIGRATE + "\n" //
	;

	public static void main(String[] args) {

		Options options = new Options();
		// Both options take a value. A -o or -c given without one makes parse throw a
		// ParseException, which is handled below.
		options.addOption("c", true, "channel");
		options.addOption("o", true, "option");

		String channel = null;
		String command = null;

		CommandLineParser parser = new DefaultParser();
		try {
			CommandLine cmd = parser.parse(options, args);

			if (cmd.hasOption("o")) {
				command = cmd.getOptionValue("o");
			} else {
				log.error("Hianyzo parancssori kapcsolo: -o");
				log.error(HELP);
				// System.exit does not return, so command is never null after this block.
				System.exit(FATAL_ERROR);
			}

			if (cmd.hasOption("c")) {
				channel = cmd.getOptionValue("c");
			}

			// Seven commands work on a channel and stop here if -c is absent or empty. The
			// commands conn, cst, cbt, imp and mig run without a channel, and any -c given with
			// them is ignored.
			if (COMMAND_DOWNLOAD.equalsIgnoreCase(command)
					|| COMMAND_DOWNLOADCERTS.equalsIgnoreCase(command)
					|| COMMAND_SIGNTEST.equalsIgnoreCase(command)
					|| COMMAND_ENCRYPTTEST.equalsIgnoreCase(command)
					|| COMMAND_PREPARE.equalsIgnoreCase(command)
					|| COMMAND_PROCESS.equalsIgnoreCase(command)//
					|| COMMAND_UPLOAD.equalsIgnoreCase(command)) {
				if (StringUtils.isEmpty(channel)) {
					log.error("Hianyzo parancssori kapcsolo: -c");
					log.error(HELP);
					System.exit(FATAL_ERROR);
				}
			}

		} catch (ParseException exp) {
			// Reached for an unknown option such as -x or for an option missing its value. The
			// exception is logged together with the help text.
			log.error("A parancssorban megadott adatokat nem sikerult ertelmezni!", exp);
			log.error(HELP);
			System.exit(FATAL_ERROR);
		}

		// The context is built only after the arguments are validated, so a usage error exits
		// without loading any beans.
		ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("/applicationContext.xml");
		ClientExample clientExample = (ClientExample) ctx.getBean("clientExample");
		// Default value that every matching branch overwrites. The unknown-command branch exits
		// before this value is read.
		BackendConstants.StatusCode statusCode = BackendConstants.StatusCode.NO_ERROR;

		try {
			if (COMMAND_CONNTESZT.equalsIgnoreCase(command)) {
				statusCode = clientExample.connectionTest();
			} else if (COMMAND_UPLOAD.equalsIgnoreCase(command)) {
				statusCode = clientExample.upload(channel);
			} else if (COMMAND_DOWNLOAD.equalsIgnoreCase(command)) {
				statusCode = clientExample.download(channel);
			} else if (COMMAND_PREPARE.equalsIgnoreCase(command)) {
				statusCode = clientExample.prepareForUpload(channel);
			} else if (COMMAND_PROCESS.equalsIgnoreCase(command)) {
				statusCode = clientExample.processDownloaded(channel);
			} else if (COMMAND_SIGNTEST.equalsIgnoreCase(command)) {
				statusCode = clientExample.signTest(channel);
			} else if (COMMAND_ENCRYPTTEST.equalsIgnoreCase(command)) {
				statusCode = clientExample.encryptTest(channel);
			} else if (COMMAND_DOWNLOADCERTS.equalsIgnoreCase(command)) {
				statusCode = clientExample.downloadCertificates(channel);
			} else if (COMMAND_CLIENTSTORAGETESZT.equalsIgnoreCase(command)) {
				statusCode = clientExample.clientStorageTest();
			} else if (COMMAND_CLIENTBACKENDTESZT.equalsIgnoreCase(command)) {
				statusCode = clientExample.clientBackendTest();
			} else if (COMMAND_IMPORT.equalsIgnoreCase(command)) {
				statusCode = clientExample.uploadImport();
			} else if (COMMAND_MIGRATE.equalsIgnoreCase(command)) {
				statusCode = clientExample.migrate();
			} else {
				// A command that is none of the twelve words, for example -o foo, is caught only
				// here, after the Spring context has already been loaded.
				log.error("A parancssorban a -o kapcsolonal megadott parancs ismeretlen: " + command);
				log.error(HELP);
				System.exit(FATAL_ERROR);
			}

			// The process exit code is the numeric value of the status code returned by the chosen
			// operation.
			System.exit(statusCode.getValue());

		} catch (Throwable e) {
			// Any exception or error thrown by the chosen operation is logged and turned into exit
			// code 10.
			log.error("Nem vart hiba tortent!", e);
			System.exit(FATAL_ERROR);
		} finally {
			if (ctx != null)
				ctx.close();
		}

	}

}
