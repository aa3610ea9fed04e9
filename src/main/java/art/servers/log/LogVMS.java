/*
 * Writes timestamped text lines to one log file per instance, opened at construction under
 * vms/Logs/<identifier>/<date>/<time>.dat. Each write is flushed at once and all I/O errors are
 * swallowed, so if the file could not be opened, later writes do nothing.
 */
package art.servers.log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

public class LogVMS {

	BufferedWriter out = null;

	/**
	 * _sdf stamps each line; formatoFecha names the daily folder and formatoHora the file, using
	 * hyphens so the names contain no slashes or colons.
	 */
	private static java.text.SimpleDateFormat _sdf = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
	private static java.text.SimpleDateFormat formatoFecha = new java.text.SimpleDateFormat("dd-MM-yyyy");
	private static java.text.SimpleDateFormat formatoHora = new java.text.SimpleDateFormat("HH-mm-ss");

	public LogVMS(String identifier) {
		this.crear(identifier);
	}

	public void escribir(String mens) {
		try {
			out.write(_sdf.format(new java.util.Date()) + " - " + mens);
			out.newLine();
			out.flush();
		} catch (Exception exception) {
		}
	}

	/**
	 * Writes the message, the exception message and the printed stack trace as three stamped
	 * entries; only the first line of the multi-line trace carries a stamp.
	 */
	public void escribir(String mens, Exception exception) {
		try {
			StringWriter sw = new StringWriter();
			exception.printStackTrace(new PrintWriter(sw));
			out.write(_sdf.format(new java.util.Date()) + " - " + mens);
			out.newLine();
			out.write(_sdf.format(new java.util.Date()) + " - " + exception.getMessage());
			out.newLine();
			out.write(_sdf.format(new java.util.Date()) + " - " + sw.toString());
			out.newLine();
			out.flush();
		} catch (Exception e) {
		}
	}

	private void crear(String identifier) {
		try {
			java.util.Date date = new java.util.Date();

			try {
				out.close();
			} catch (Exception exception1) {
			}

			out = null;

			// Create folder
			String carpeta = "vms" + "/" + "Logs" + "/" + identifier;
			File file = new File(carpeta);
			file.mkdirs();

			String carpeta2 = "vms" + "/" + "Logs" + "/" + identifier + "/" + formatoFecha.format(date);
			File file2 = new File(carpeta2);
			file2.mkdirs();
			String nombre = carpeta2 + "/" + formatoHora.format(date) + ".dat";

			// FileOutputStream truncates an existing file, so a second log for the same identifier
			// opened within the same second restarts that file.
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(nombre)));

		} catch (Exception exception) {
		}
	}

}
