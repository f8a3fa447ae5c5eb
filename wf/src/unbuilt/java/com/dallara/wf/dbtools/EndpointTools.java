/*
 * Resolves a named endpoint into a DatabaseConnectorImpl. It expands the endpoint name, looks it
 * up through the workflow manager's asset mapper, reads and expands its uri and login attributes,
 * fetches the password from the module class loader and builds driver properties by URL prefix.
 * Each failure sets status 6 with a description key, publishes a clone through the publisher and
 * returns null, so callers need only check for null. Static test hooks bypass the lookup, and
 * getConnection opens a simple connection from whatever connector getConnector returns.
 */
package com.dallara.wf.dbtools;

import com.senex.tableObj.DatabaseConnector;
import com.dallara.situate.AnnotatedString;
import com.dallara.situate.Any;
import com.dallara.situate.AssetMapper;
import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.EndpointData;
import com.dallara.situate.EndpointException;
import com.dallara.situate.TypeException;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.task.ReportWriter;
import com.dallara.wf.task.status.ReportWriterTaskStatus;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

/**
 * Endpoint Tools allows for endpoint usage.
 *
 */
public class EndpointTools {
    
    /**
     * Once set, this connector is returned for every endpoint; no method here clears it.
     */
    private static DatabaseConnector testConnection = null;
    
    /**
     * Keyed by the raw endpoint name before any expansion, and checked only when no global test
     * connector is set.
     */
    private static HashMap<String,DatabaseConnector> testConnections = new HashMap<String, DatabaseConnector>();
    
    /**
     * Set a test connector for when endpoints are used. 
     * This is testing linkage. 
     */
    public static void setTestConnection(Connection c) {
        // The connection is wrapped in a TestDatabaseConnectorImpl and stored as the global
        // connector.
        testConnection = new TestDatabaseConnectorImpl(c);
    }

    /**
     * Specify the name of the endpoint to provide the mocked connector for.
     * @param endpoint
     * @param c 
     */
    public static void setTestConnection(String endpoint, Connection c) {
        testConnections.put(endpoint, new TestDatabaseConnectorImpl(c));
    }
    
    /**
     * Get a test connection that was set by someone, can be null 
     * and it won't always apply as it may be for specific endpoints
     * @return test connector. Note may be null if not testing.
     */
    public static DatabaseConnector getTestConnector() {
        return testConnection;
    }
    
    /**
     * Get a connection for the given endpoint or report a task error if we fail.
     * @param wm Workflow Manager
     * @param em Execution Model
     * @param tr Task Reference
     * @param publisher A TaskStatusPublisher to publish errors to.
     * @param ep Endpoint to connect to
     * @param status Status that we're updating and logging errors to
     * @return Connection to return. If null was returned an error occurred
     */
    public static Connection getConnection(WorkflowMgr wm, ExecutionModel em, Workflow.TaskRef tr, TaskStatusPublisher publisher, String ep, TaskStatus status) {
        // Null means getConnector has already set and published the error.
        DatabaseConnector connector = getConnector(wm, em, tr, publisher, ep, status);
        if (connector == null) {
            return null;
        }
        try {
            return connector.getSimpleConnection();
        } catch (SQLException ex) {
            // A failed connect is reported like the lookup errors, with description
            // "databaseConnect" and the SQLException attached.
            status.setStatus(6);
            status.setDescription("databaseConnect", null);
            status.setException(ex);
            try {
                // Publishes the result of clone(); if cloning throws, nothing is published and
                // null is still returned.
                publisher.update((TaskStatus) status.clone());
            } catch (CloneNotSupportedException e) {
            }
            return null;
        }
    }
    
    public static DatabaseConnector getConnector(WorkflowMgr wm, ExecutionModel em, Workflow.TaskRef tr, TaskStatusPublisher publisher, String ep, TaskStatus status) {
        // Order of precedence: global test connector, then per-endpoint test connector, then the
        // real lookup.
        if (testConnection != null) {
            return testConnection;
        }
        
        DatabaseConnector cached = testConnections.get(ep);
        if (cached != null) {
            return cached;
        }
        
        String endpoint;

        try {
            // Without an execution model the raw ep is used unexpanded; otherwise the expansion
            // uses the task name and the key "endpoint".
            if (em != null) {
                endpoint = em.expandString(tr.getTaskName(), "endpoint", ep, true);
            } else {
                endpoint = ep;
            }
        } catch (DirectoryException ex) {
            status.setStatus(6);
            status.setDescription("configExpand", new Attribute[]{
                new Attribute("endpoint")
            });
            status.setException(ex);
            try {
                publisher.update((TaskStatus) status.clone());
            } catch (CloneNotSupportedException e) {
            }
            ReportWriter.log.error("EndpointTools: Unable to expand database endpoint", ex);
            return null;
        }

        EndpointData endpointData;
        try {
            AnnotatedString annotated = new AnnotatedString();
            annotated.setString(endpoint);
            AssetMapper assetMapper = wm.getAssetMapper();
            // The expanded string goes through AnnotatedString, and its getValue result is what
            // the asset mapper looks up.
            endpointData = assetMapper.getEndpoint(annotated.getValue());
        } catch (DirectoryException ex) {
            status.setStatus(6);
            status.setDescription("endpoint", null);
            status.setException(ex);
            try {
                publisher.update((TaskStatus) status.clone());
            } catch (CloneNotSupportedException e) {
            }
            ReportWriter.log.error("EndpointTools: Unable to expand database endpoint (2)", ex);
            return null;
        }

        // A lookup that returns null is also an error, published without an exception.
        if (endpointData == null) {
            status.setStatus(6);
            status.setDescription("endpoint", null);
            try {
                publisher.update((TaskStatus) status.clone());
            } catch (CloneNotSupportedException e) {
            }
            ReportWriter.log.error("EndpointTools: Missing endpoint data!");
            return null;
        }

        String dbUrl = null;
        Attributes attributes = endpointData.getAttributes();
        Any attr = attributes.getAttribute("uri");
        // The uri attribute must exist and have type 7, or the "endpointURL" error is published.
        if (attr == null || attr.getType() != 7) {
            status.setStatus(6);
            status.setDescription("endpointURL", null);
            try {
                publisher.update((TaskStatus) status.clone());
            } catch (CloneNotSupportedException e) {
            }
            ReportWriter.log.error("EndpointTools: Missing Endpoint URL");
            return null;
        }

        // A TypeException here is ignored and leaves dbUrl null.
        try {
            dbUrl = attr.getString();
        } catch (TypeException e) {
            // Just continue for now
        }

        try {
            if (em != null) {
                // The URL is expanded with tr.getName() and the key "URL", while the endpoint name
                // above used tr.getTaskName().
                dbUrl = em.expandString(tr.getName(), "URL", dbUrl, true);
            }
        } catch (DirectoryException ex) {
            status.setStatus(6);
            status.setDescription("configExpand", new Attribute[]{
                new Attribute("URL")
            });
            status.setException(ex);
            try {
                publisher.update((TaskStatus) status.clone());
            } catch (CloneNotSupportedException e) {
            }
            ReportWriter.log.error("EndpointTools: Unable to expand endpoint URL", ex);
            return null;
        }
        String user = null;
        // A login attribute of type 7 is required for every URL, including ucanaccess ones;
        // without it the "endpointLogin" error is published.
        attr = attributes.getAttribute("login");
        if (attr != null && attr.getType() == 7) {
            try {
                user = attr.getString();
            } catch (TypeException e) {
                // Just continue for now
            }
            try {
                if (em != null) {
                    user = em.expandString(tr.getName(), "user", user,
                            true);
                }
            } catch (DirectoryException ex) {
                status.setStatus(6);
                status.setDescription("configExpand", new Attribute[]{
                    new Attribute("user")
                });
                status.setException(ex);
                try {
                    publisher.update((TaskStatus) status.clone());
                } catch (CloneNotSupportedException e) {
                }
                ReportWriter.log.error("EndpointTools: Unable expand user in endpoint");
                return null;
            }
        } else {
            status.setStatus(6);
            status.setDescription("endpointLogin", null);
            try {
                publisher.update((TaskStatus) status.clone());
            } catch (CloneNotSupportedException e) {
            }
            ReportWriter.log.error("EndpointTools: Unable expand login in endpoint");
            return null;
        }

        // The password key comes from the endpoint id: id 42 gives "E-42-password". The manager's
        // class must have been loaded by a ModuleClassLoader, or the cast throws
        // ClassCastException.
        String passwordKey = "E-" + endpointData.getId() + "-password";
        ModuleClassLoader moduleLoader
                = (ModuleClassLoader) wm.getClass().getClassLoader();
        String password = moduleLoader.getPassword(passwordKey);

        Connection conn = null;
        final Properties connectionProps = new Properties();

        // MySQL URLs get extra reconnect, keep-alive, validation and pool settings.
        if (dbUrl.startsWith("jdbc:mysql:")) {
            connectionProps.put("autoReconnect", "true");
            connectionProps.put("validationQuery", "SELECT 1");
            connectionProps.put("testOnBorrow", "true");
            connectionProps.put("validationQueryTimeout", 10);
            connectionProps.put("tcpKeepAlive", "true");
            connectionProps.put("maxTotal", "32");
        }

        // Every URL except ucanaccess ones needs both a user and a password, and both are added to
        // the properties; ucanaccess URLs get neither.
        if (!dbUrl.startsWith("jdbc:ucanaccess:")) {
            if (user == null) { 
                String message = "Unable to create connection to database, user is invalid.";
                if (em != null) {
                    ReportWriter.log.error(em.getUniqueName() + ": " + message);
                } else {
                    ReportWriter.log.error("Endpoint: " + message);
                }
                status.setStatus(6);
                status.setDescription("configExpand", new Attribute[]{
                    new Attribute("user")
                });
                status.setException(new EndpointException("missingLoginPassword",
                        new Attribute[]{
                            new Attribute("user")
                        }));
                try {
                    publisher.update((TaskStatus) status.clone());
                } catch (CloneNotSupportedException e) {
                }
                return null;
            }
            // A missing password is reported like a missing user, but with the attribute
            // "password".
            if (password == null) {
                String message = "Unable to create connection to database, user is invalid.";
                if (em != null) {
                    ReportWriter.log.error(em.getUniqueName() + ": " + message);
                } else {
                    ReportWriter.log.error("Endpoint: " + message);
                }
                status.setStatus(6);
                status.setDescription("configExpand", new Attribute[]{
                    new Attribute("password")
                });
                status.setException(new EndpointException("missingLoginPassword",
                        new Attribute[]{
                            new Attribute("password")
                        }));
                try {
                    publisher.update((TaskStatus) status.clone());
                } catch (CloneNotSupportedException e) {
                }
                ReportWriter.log.error("EndpointTools: Endpoint password was not found");
                return null;
            }
            connectionProps.put("user", user);
            connectionProps.put("password", password);
        }

        // ucanaccess gets memory=false and a mirror folder under the install path's tmp directory;
        // this reads em with no null check, so em must be set for such URLs.
        if (dbUrl.startsWith("jdbc:ucanaccess:")) {
            connectionProps.put("memory", "false");
            connectionProps.put("mirrorFolder", em.getWorkflowInstance().getManager().getInstallPath()+"/tmp");
        }
        
        // The constructor adds its own driver options to this same Properties object.
        DatabaseConnector connector = new DatabaseConnectorImpl(wm, dbUrl, connectionProps);
        System.out.println("Returning connector = " + connector);
        return connector;
    }
    
    
}
