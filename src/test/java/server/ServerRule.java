package server;

import org.junit.rules.ExternalResource;

/** Each test gets a fresh stand-in server, named by the setting recite.server, which is cleared after it. */
public class ServerRule extends ExternalResource {
	@Override
	protected void before() throws Exception {
		System.setProperty("recite.server", StandInServer.start());
	}

	@Override
	protected void after() {
		System.clearProperty("recite.server");
	}
}
