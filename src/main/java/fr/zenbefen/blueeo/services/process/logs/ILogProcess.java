/*
 * Exposes a process's log entries as an array of display strings.
 */
package fr.zenbefen.blueeo.services.process.logs;

public interface ILogProcess  {
     CharSequence[] getLogsArray();
}
