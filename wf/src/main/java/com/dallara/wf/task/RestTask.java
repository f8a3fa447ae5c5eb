/*
 * Runs one REST call as a workflow task. run sets the debug flag and builds an SSL socket factory
 * and hostname verifier, then chains expandConfig, executeCall and setResult, stopping at the
 * first that returns false. expandConfig resolves the endpoint and builds url, and for POST, PATCH
 * and PUT it also builds inputPayload. executeCall sends the request and keeps the raw reply in
 * outputPayload. setResult parses that reply into the workflow variable named by the config. All
 * steps mutate one shared status object, and each change is published as a clone.
 */
package com.dallara.wf.task;

import com.dallara.situate.AnnotatedString;
import com.dallara.situate.Any;
import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.EndpointData;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.TypeException;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.config.RestTaskConfig;
import com.dallara.wf.task.status.RestTaskStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * This class implements a task to accomplish a REST transaction
 */
public class RestTask implements WorkflowTask {
	/**
	 * Turned on in run when the workflow instance has debug enabled or the log_rest level is 2 or
	 * lower; it gates every log line.
	 */
	private boolean debug = false;
	/**
	 * Set by cancel and read only once, after all three steps have succeeded, to choose CANCELED
	 * over COMPLETE.
	 */
	private boolean canceled = false;
	private TaskStatusPublisher publisher;
	private Workflow.TaskRef taskRef;
	private RestTaskConfig config;
	private ExecutionModel em;

	/**
	 * Created fresh in each run and mutated by every step; only clones of it are handed to the
	 * publisher.
	 */
	private RestTaskStatus status;
	/**
	 * Stays null for GET and DELETE, because expandConfig builds it only for POST, PATCH and PUT.
	 */
	private String inputPayload = null;
	private URL url;
	/**
	 * Raw reply body filled by executeCall and decoded as UTF-8 by setResult; it stays null when
	 * the connection yields no stream.
	 */
	private byte[] outputPayload;
	/**
	 * Built once per run; it stays null if the SSL context cannot be created, and then HTTPS
	 * connections keep their defaults.
	 */
	private SSLSocketFactory trustAllFactory;
	private HostnameVerifier trustAllHosts;

	/**
	 * Prefix for log lines; for example, model name "m1" and task "post" give "m1/post".
	 */
	public String getUniqueName() {
		return em.getUniqueName() + "/" + taskRef.getName();
	}

	/**
	 * Implement the WorkflowTask interface
	 */
	public void cancel() {
		// Only sets the flag; a call already in progress is not interrupted.
		canceled = true;
	}

	/**
	 * Events are ignored; the task needs no outside signal to finish.
	 */
	public void notifyEvent(String guid) {
		// do nothing
	}

	public void run() {
		debug = em.getWorkflowInstance().isDebugEnabled();
		// The log_rest level defaults to 3 when unset, so debug logging needs workflow debug or an
		// explicit level of 2 or lower.
		int level = em.getWorkflowInstance().getManager().getSituateProperties().getLevelProperty("log_rest", 3);
		if (level <= 2) {
			debug = true;
		}

		// 1. create a trust manager that accepts every certificate
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return new java.security.cert.X509Certificate[0];
			}

			public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {
			}

			public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) {
			}
		} };
		// Install the all-trusting trust manager on this task's own connections only
		try {
			// If context creation throws, the exception is swallowed and trustAllFactory stays
			// null, which executeCall checks before using it.
			SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
			trustAllFactory = sslContext.getSocketFactory();
			trustAllHosts = new HostnameVerifier() {
				public boolean verify(String string, SSLSession ssls) {
					return true;
				}
			};
		} catch (GeneralSecurityException ignored) {
		}

		// 2. run
		status = new RestTaskStatus(TaskStatus.RUNNING);
		try {
			// A clone is published so that later changes to status do not alter the snapshot the
			// publisher already holds.
			publisher.update((RestTaskStatus) status.clone());
		} catch (CloneNotSupportedException e) {
			// can't occur
		}

		// Short-circuits: each step publishes its own FAILED status before returning false, so
		// nothing more is published here on failure.
		if (expandConfig() && executeCall() && setResult()) {
			// Cancel only changes the final status, since the call has already run to completion.
			if (canceled) {
				status.setStatus(TaskStatus.CANCELED);
			} else {
				status.setStatus(TaskStatus.COMPLETE);
			}

			try {
				publisher.update((RestTaskStatus) status.clone());
			} catch (CloneNotSupportedException e) {
				// can't occur
			}
		}
	}

	/**
	 * On any error it sets a FAILED description and exception, publishes, and returns false; it
	 * returns true only when url, and inputPayload if needed, are ready.
	 */
	public boolean expandConfig() {
		// 1. expand config values
		String endpoint;
		try {
			// The endpoint is expanded under taskRef.getTaskName(), while the later expansions use
			// taskRef.getName().
			endpoint = em.expandString(taskRef.getTaskName(), "endpoint", config
					.getEndpoint(), true);
		} catch (DirectoryException ex) {
			status.setStatus(TaskStatus.FAILED);

			status.setDescription("configExpand",
					new Attribute[] { new Attribute("endpoint") });

			status.setException(ex);

			try {
				publisher.update((RestTaskStatus) status.clone());
			} catch (CloneNotSupportedException e) {
				// can't occur
			}

			return false;
		}

		EndpointData endpointData;
		// 2. look up endpoint
		try {
			AnnotatedString annotated = new AnnotatedString();
			annotated.setString(endpoint);
			// The expanded endpoint is parsed as an AnnotatedString, and its value becomes the
			// directory lookup key.
			endpointData = em.lookupEndpoint(annotated.getValue());
		} catch (DirectoryException ex) {
			status.setStatus(TaskStatus.FAILED);

			status.setDescription("endpoint", null);

			status.setException(ex);

			try {
				publisher.update((RestTaskStatus) status.clone());
			} catch (CloneNotSupportedException e) {
				// can't occur
			}

			return false;
		}

		String urls = null;

		// 3. expand endpoint url
		Attributes attributes = endpointData.getAttributes();
		Any urlAttr = attributes.getAttribute("url");
		// The endpoint's url attribute must exist and have type code 7; otherwise the else branch
		// fails with endpointURL.
		if (urlAttr != null && urlAttr.getType() == 7) {
			try {
				// getString is not expected to throw here, because the type was checked just
				// above.
				urls = urlAttr.getString();
			} catch (TypeException ex) {
				// can not occur
			}

			try {
				urls = em.expandString(taskRef.getName(), "URL", urls + config.getUrl(),
						true);
			} catch (DirectoryException ex) {
				status.setStatus(TaskStatus.FAILED);

				status.setDescription("configExpand",
						new Attribute[] { new Attribute("URL") });

				status.setException(ex);

				try {
					publisher.update((RestTaskStatus) status.clone());
				} catch (CloneNotSupportedException e) {
					// can't occur
				}

				return false;
			}

			// this is the full url
			try {
				// Kept in the field so that executeCall can open it and record it on status.
				url = new URL(urls);
			} catch (MalformedURLException ex) {
				if (debug) {
					ReportWriter.log.info(getUniqueName()
							+ ": unable to stringify report data", ex);
				}

				status.setStatus(TaskStatus.FAILED);

				status.setDescription("configExpand",
						new Attribute[] { new Attribute("json-template") });

				status.setException(ex);

				try {
					publisher.update((RestTaskStatus) status.clone());
				} catch (CloneNotSupportedException e) {
					// can't occur
				}

				return false;
			}

			// 4. get input
			if (config.getOperation() == RestTaskConfig.REST_POST
					|| config.getOperation() == RestTaskConfig.REST_PATCH
					|| config.getOperation() == RestTaskConfig.REST_PUT) {
				// Bodies are built only for POST, PATCH and PUT, the same three operations
				// executeCall checks before writing.
				String base;
				try {
					base = em.expandString(taskRef.getName(), "input", config
							.getInput(), true);
				} catch (DirectoryException ex) {
					status.setStatus(TaskStatus.FAILED);

					status.setDescription("configExpand",
							new Attribute[] { new Attribute("base") });

					status.setException(ex);

					try {
						publisher.update((RestTaskStatus) status.clone());
					} catch (CloneNotSupportedException e) {
						// can't occur
					}

					return false;
				}

				try {
					if (debug) {
						ReportWriter.log.info(getUniqueName() + ": expanded input is: " + base);
					}
					// Evaluating the expanded text inside JSON.stringify turns it into JSON text;
					// for example, base {a:1} becomes {"a":1}.
					Any json = em.evaluate(taskRef.getName() + "inputPayload", "JSON.stringify(" + base + ")");
					inputPayload = json.getString();
					// Recorded on status, so the published status shows the exact body that will
					// be sent.
					status.setExpandedInput(inputPayload);
					if (debug) {
						ReportWriter.log.info(getUniqueName()
								+ ": stringified input payload is: " + inputPayload);
					}
				} catch (DirectoryException ex) {
					if (debug) {
						ReportWriter.log.info(getUniqueName()
								+ ": unable to stringify input payload", ex);
					}

					status.setStatus(TaskStatus.FAILED);

					status.setDescription("configExpand",
							new Attribute[] { new Attribute("inputPayload") });

					status.setException(ex);

					try {
						publisher.update((RestTaskStatus) status.clone());
					} catch (CloneNotSupportedException e) {
						// can't occur
					}

					return false;
				}
			}

			return true;

		} else {
			status.setStatus(TaskStatus.FAILED);

			status.setDescription("endpointURL", null);

			try {
				publisher.update((RestTaskStatus) status.clone());
			} catch (CloneNotSupportedException e) {
				// can't occur
			}

			return false;
		}
	}

	/**
	 * Opens the connection, sends the body for POST, PATCH and PUT, and reads the reply into
	 * outputPayload; it returns true only for a 2xx response.
	 */
	public boolean executeCall() {
		try {
			// 5. execute rest call
			if (debug) {
				ReportWriter.log.info(getUniqueName() + ": sending to endpoint: " + inputPayload);
			}
			status.setExpandedURL(url.toString());
			// Code -1 marks that no response has arrived yet in the status published next.
			status.setCode(-1);
			try {
				publisher.update((RestTaskStatus) status.clone());
			} catch (CloneNotSupportedException e) {
				// can't occur
			}

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Applies only to HTTPS connections, and only when run managed to build the factory.
			if (conn instanceof HttpsURLConnection && trustAllFactory != null) {
				((HttpsURLConnection) conn).setSSLSocketFactory(trustAllFactory);
				((HttpsURLConnection) conn).setHostnameVerifier(trustAllHosts);
			}
			// Output is enabled for every operation, although a body is written only for POST,
			// PATCH and PUT.
			conn.setDoOutput(true);

			// The config timeout is in seconds, so 30 becomes 30000 ms; only the connect timeout
			// is set, and reads use the connection default.
			conn.setConnectTimeout(config.getTimeout() * 1000);

			switch (config.getOperation()) {
			case RestTaskConfig.REST_GET:
				conn.setRequestMethod("GET");
				status.setOperation("GET");
				break;
			case RestTaskConfig.REST_POST:
				conn.setRequestMethod("POST");
				status.setOperation("POST");
				break;
			case RestTaskConfig.REST_PUT:
				conn.setRequestMethod("PUT");
				status.setOperation("PUT");
				break;
			case RestTaskConfig.REST_DELETE:
				conn.setRequestMethod("DELETE");
				status.setOperation("DELETE");
				break;
			}

			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Accept-Charset", "UTF-8");

			if (config.getOperation() == RestTaskConfig.REST_POST
					|| config.getOperation() == RestTaskConfig.REST_PATCH
					|| config.getOperation() == RestTaskConfig.REST_PUT) {
				OutputStream out = conn.getOutputStream();
				out.write(inputPayload.getBytes(StandardCharsets.UTF_8));
				out.flush();
			}

			// getResponseCode sends the request if it has not been sent yet and waits for the
			// status line.
			int responseCode = conn.getResponseCode();
			status.setCode(responseCode);
			InputStream stream;
			// 2xx replies are read from the input stream and all others from the error stream,
			// which may be null when the server sends no body.
			if (responseCode >= 200 && responseCode < 300) {
				stream = conn.getInputStream();
			} else {
				stream = conn.getErrorStream();
			}

			// read the response body
			if (stream != null) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();

				int nRead;
				// Reads in 32768-byte chunks until end of stream; the finally block closes the
				// stream even if a read fails.
				byte[] data = new byte[16384 * 2];

				try {
					while ((nRead = stream.read(data, 0, data.length)) != -1) {
						buffer.write(data, 0, nRead);
					}
				} finally {
					stream.close();
				}

				buffer.flush();

				outputPayload = buffer.toByteArray();
			}

			// The body of a non-2xx reply stays in outputPayload, but setResult never runs because
			// false is returned.
			if (responseCode < 200 || responseCode >= 300) {
				status.setStatus(TaskStatus.FAILED);
				status.setCode(conn.getResponseCode());

				status.setDescription("restResponse",
						new Attribute[] { new Attribute(conn.getResponseCode()) });

				try {
					publisher.update((RestTaskStatus) status.clone());
				} catch (CloneNotSupportedException e) {
					// can't occur
				}

				conn.disconnect();
				return false;
			}

			conn.disconnect();
			return true;
		} catch (IOException ex) {
			status.setStatus(TaskStatus.FAILED);

			status
					.setDescription("restFailure",
							null);

			status.setException(ex);

			try {
				publisher.update((RestTaskStatus) status.clone());
			} catch (CloneNotSupportedException e) {
				// can't occur
			}

			return false;
		}
	}

	/**
	 * Runs only after a 2xx reply, so outputPayload was read from the input stream.
	 */
	public boolean setResult() {
		Object reply;
		// 6. convert the reply into a JSON object
		String payloadText = new String(outputPayload, StandardCharsets.UTF_8);

		try {
			if (debug) {
				ReportWriter.log.info(getUniqueName()
						+ ": converting reply to JSON: " + payloadText);
			}
			// If parsing fails, the task is marked FAILED with convertToJSON and no variable is
			// defined.
			reply = em.convertJSONObject("outputPayload", payloadText);
		} catch (WorkflowException ex) {
			status.setStatus(TaskStatus.FAILED);

			status.setDescription("convertToJSON", null);

			status.setException(ex);

			try {
				publisher.update((RestTaskStatus) status.clone());
			} catch (CloneNotSupportedException e) {
				// can't occur
			}

			return false;
		}

		if (debug) {
			try {
				// Pretty-prints the parsed reply with an indent of 2; a mapping failure only drops
				// this log line.
				ReportWriter.log.info(getUniqueName() + ": reply parsed as: "
						+ JSONUtils.convertToJSON(2, null, reply));
			} catch (NoJSONMappingException ignored) {
			}
		}
		try {
			// Stores the parsed reply in the workflow instance variables under the name from the
			// config, where later tasks can read it.
			em.getWiVs().defineVariable(config.getResultVariable(), reply);
		} catch (ReadOnlyVariableSetException e) {
			// can't occur
		}

		return true;
	}

	/**
	 * Implement the WorkflowTask interface
	 */
	public void set(ExecutionModel em, Workflow.TaskRef tr, TaskStatusPublisher p) {
		this.taskRef = tr;
		this.publisher = p;
		this.em = em;
		// The task config is cast to RestTaskConfig, so a task reference with another config type
		// fails here with ClassCastException.
		config = (RestTaskConfig) taskRef.getTaskConfig();
	}

	public boolean restart(ExecutionModel em, int operation) {
		// Always refuses restart, whatever the operation.
		return false;
	}
}
