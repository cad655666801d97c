package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.licence.InitialisedInMemoryLicenceStore;
import com.talvolor.bliss.licence.PerFixLicenceStore;
import com.talvolor.bliss.main.DevelopmentModule;
import com.talvolor.bliss.main.GuavaSupplierModule;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.AlbumComplianceUpdate;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceError;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.Compliancy;
import com.talvolor.bliss.music.policy2.MusicPolicyClientInternal;
import com.talvolor.bliss.music.policy2.MusicPolicyConfigurationFromMap;
import com.talvolor.bliss.music.policy2.PerFixLicensedPolicyCommandExecutor;
import com.talvolor.bliss.platform.activity.model.Activities;
import com.talvolor.bliss.platform.model.Platform;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.io.Files;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;

import org.junit.rules.TemporaryFolder;

/**
 * Test fixture: a temporary library folder, and the client as the program's module creates it, in
 * a temporary working directory, scanning that folder. Policies are configured on the program's own
 * instances, and fixes run through the executor over a licence store with fixes left.
 */
public final class ScannedLibrary extends TemporaryFolder {

	public final PerFixLicenceStore licences = new InitialisedInMemoryLicenceStore(2);
	private Injector injector;

	/**
	 * Settings and preferences go to a temporary folder, the web UI to a free port (the debug server
	 * to the next): call once a JVM, before the client is made.
	 */
	public static void inTemporaryWorkingDirectory() throws Exception {
		File workDir = Files.createTempDir();
		System.setProperty("user.dir", workDir.getAbsolutePath());
		System.setProperty("java.util.prefs.userRoot", new File(workDir, "prefs").getAbsolutePath());
		try (ServerSocket free = new ServerSocket(0)) {
			System.setProperty("bliss.ui.port", Integer.toString(free.getLocalPort()));
		}
	}

	/**
	 * The program's instance of the type. The client is made on first use, so tests that don't scan
	 * don't start it.
	 */
	public <T> T instance(Class<T> type) {
		if (injector == null) {
			injector = Guice.createInjector(new DevelopmentModule(), new GuavaSupplierModule());
		}
		return injector.getInstance(type);
	}

	public Client client() {
		return instance(Client.class);
	}

	@Override
	protected void after() {
		if (injector != null) {
			client().shutdown();
		}
		super.after();
	}

	/**
	 * Shuts the client down and makes it anew on the saved settings, as a restart of the program does.
	 */
	public void restart() throws Exception {
		client().shutdown();
		injector = null;
		List<String> libraries = ImmutableList.copyOf(client().getMusicLibraries());
		if (!libraries.isEmpty()) {
			client().init(libraries);
		}
	}

	/**
	 * Scans the library and returns the album of that name once it is in the music model with all
	 * its tracks.
	 */
	public Album scan(String albumName, int tracks) throws Exception {
		client().setMusicLibraries(ImmutableList.of(getRoot().getAbsolutePath()));
		client().start();
		long deadline = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < deadline) {
			List<Compliancy<Album>> found = client().getMusicModel().findByName(albumName);
			if (!found.isEmpty() && found.get(0).getElement().getTracks().size() == tracks) {
				return found.get(0).getElement();
			}
			Thread.sleep(200);
		}
		throw new AssertionError(albumName + " was not scanned from " + getRoot());
	}

	/**
	 * The program's instance of the policy, configured with the given keys (without the policy's
	 * name as prefix) and values.
	 */
	public <P extends MusicPolicy<?>> P policy(MusicPolicyName name, String... keysAndValues) {
		ImmutableMap.Builder<String, String> properties = ImmutableMap.builder();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			properties.put(name + "." + keysAndValues[i], keysAndValues[i + 1]);
		}
		@SuppressWarnings("unchecked")
		P policy = (P) instance(MusicPolicyClientInternal.class).findPolicy(name);
		MusicPolicyConfiguration configuration = new MusicPolicyConfigurationFromMap(name, properties.build());
		policy.validateConfiguration(configuration);
		policy.updateConfiguration(configuration);
		return policy;
	}

	public Platform platform() {
		return client().getContext();
	}

	/**
	 * Runs the policy's command as the program runs it for an album, and gives the compliance it
	 * leaves in the music model, read back after a restart as the pages read it.
	 */
	public Compliance<?> enforce(MusicPolicy<?> policy, Album album) throws Exception {
		new PerFixLicensedPolicyCommandExecutor(licences, Suppliers.ofInstance(platform()))
				.executeCommand(new AlbumComplianceUpdate(client().getMusicModel(), client().getActivityStream(), album), policy.enforce());
		restart();
		Compliance<?> stored = client().getMusicModel().findByName(album.getName()).get(0).getCompliance();
		// An assessment that couldn't be stored leaves the album unknown, with why.
		if (stored.getState() == ComplianceState.UNKNOWN) {
			throw new AssertionError(stored.getDetail() + ": " + Iterables.transform(stored.getErrors(), ComplianceError::getSummary));
		}
		return stored;
	}

	/**
	 * The first response the compliance offers.
	 */
	public Response offeredResponse(Compliance<?> compliance) {
		return Iterables.concat(Iterables.transform(compliance.getResponses(platform().getResponseBroker()), ResponseHolderFunctions.RESPONSES))
				.iterator().next();
	}

	/**
	 * Runs the response as the user's choice is run, and gives the album it leaves.
	 */
	public Album fix(Response response, Album album) {
		Execution execution = PerFixLicensedPolicyCommandExecutor.create(licences)
				.executeResponse(response, Activities.rootActivity(client().getActivityStream()), platform());
		if (execution instanceof FailedResponseExecution) {
			throw new AssertionError(execution.toString());
		}
		return execution.anyUpdate().getLatestAlbum().getOrElse(album);
	}
}
