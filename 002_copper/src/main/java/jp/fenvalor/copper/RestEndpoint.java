/*
 * Contract for a running REST endpoint: stopping it and reading its access and thread counts.
 */
package jp.fenvalor.copper;

public interface RestEndpoint {
	public static final int REQUIRED_JAVA = 17;

	public void stop() throws Exception;

	public long getAccessCount();

	public int getThreads();

	public int getIdleThreads();
}
