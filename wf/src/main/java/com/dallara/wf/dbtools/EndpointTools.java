/*
 * Turns a workflow task's database endpoint into a DatabaseConnector and can open a plain
 * connection from it. getConnector first returns any test connector registered through the static
 * setters. Otherwise it expands the endpoint name, looks it up in the asset mapper, reads and
 * expands the uri and login attributes, fetches the password from the module class loader and
 * builds connection properties. Each failure marks the given status FAILED with a description key,
 * publishes a clone and returns null, so callers only check for null. getConnection adds the same
 * reporting around opening a simple connection.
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
 * Database connection helper.
 */
public class EndpointTools {

    /**
     * When set, this connector is returned for every endpoint, ahead of the per-endpoint map.
     */
    private static DatabaseConnector testConnection = null;
    /**
     * Per-endpoint test connectors, keyed by the endpoint name exactly as callers pass it, before
     * any expansion.
     */
    private static HashMap<String, DatabaseConnector> testConnections = new HashMap<String, DatabaseConnector>();

    public static void setTestConnection(Connection c) {
        testConnection = new TestDatabaseConnectorImpl(c);
    }

    public static void setTestConnection(String endpoint, Connection c) {
        // A later call for the same endpoint replaces the earlier connector.
        testConnections.put(endpoint, new TestDatabaseConnectorImpl(c));
    }

    public static DatabaseConnector getTestConnector() {
        return testConnection;
    }

    public static Connection getConnection(WorkflowMgr wm, ExecutionModel em, Workflow.TaskRef tr, TaskStatusPublisher publisher, String ep, TaskStatus status) {
        DatabaseConnector connector = getConnector(wm, em, tr, publisher, ep, status);
        // the failure has already been reported by getConnector
        if (connector == null) {
            return null;
        }
        try {
            return connector.getSimpleConnection();
        } catch (SQLException ex) {
            // A connection failure is reported under the databaseConnect description with its
            // exception, the same pattern getConnector uses.
            status.setStatus(TaskStatus.FAILED);
            status.setDescription("databaseConnect", null);
            status.setException(ex);
            try {
                // A clone of status is published instead of the live object; if cloning fails the
                // update is skipped, but null is still returned.
                publisher.update((TaskStatus) status.clone());
            } catch (CloneNotSupportedException e) {
            }
            return null;
        }
    }

    public static DatabaseConnector getConnector(WorkflowMgr wm, ExecutionModel em, Workflow.TaskRef tr, TaskStatusPublisher publisher, String ep, TaskStatus status) {
        // A registered test connector skips all endpoint lookup, so status is neither changed nor
        // published in that case.
        if(testConnection != null)
            return testConnection;
        DatabaseConnector cached = testConnections.get(ep);
        if(cached != null)
            return cached;
        String endpoint;
        try {
            // Without an execution model the endpoint name is used as given; otherwise it is
            // expanded against the task configuration under the key endpoint.
            if (em == null) {
                endpoint = ep;
            } else {
                endpoint = em.expandString(tr.getTaskName(), "endpoint", ep, true);
            }
        } catch (DirectoryException ex) {
            status.setStatus(TaskStatus.FAILED);
            status.setDescription("configExpand", new Attribute[]{new Attribute("endpoint")});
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
            // The expanded string is wrapped in an AnnotatedString, and the asset mapper looks up
            // the result of its getValue.
            AnnotatedString annotated = new AnnotatedString();
            annotated.setString(endpoint);
            AssetMapper assetMapper = wm.getAssetMapper();
            endpointData = assetMapper.getEndpoint(annotated.getValue());
        } catch (DirectoryException ex) {
            status.setStatus(TaskStatus.FAILED);
            status.setDescription("endpoint", null);
            status.setException(ex);
            try {
                publisher.update((TaskStatus) status.clone());
            } catch (CloneNotSupportedException e) {
            }
            ReportWriter.log.error("EndpointTools: Unable to expand database endpoint (2)", ex);
            return null;
        }
        // A lookup that succeeds but finds nothing is reported without an exception, because none
        // was thrown.
        if (endpointData == null) {
            status.setStatus(TaskStatus.FAILED);
            status.setDescription("endpoint", null);
            try {
                publisher.update((TaskStatus) status.clone());
            } catch (CloneNotSupportedException e) {
            }
            ReportWriter.log.error("EndpointTools: Missing endpoint data!");
            return null;
        }
        // Get URL
        String dbUrl = null;
        Attributes attributes = endpointData.getAttributes();
        Any uriAttr = attributes.getAttribute("uri");
        // The uri attribute must exist and have type code 7; anything else fails with the
        // endpointURL description.
        if (uriAttr == null || uriAttr.getType() != 7) {
            status.setStatus(TaskStatus.FAILED);
            status.setDescription("endpointURL", null);
            try {
                publisher.update((TaskStatus) status.clone());
            } catch (CloneNotSupportedException e) {
            }
            ReportWriter.log.error("EndpointTools: Missing Endpoint URL");
            return null;
        } else {
            try {
                dbUrl = uriAttr.getString();
            } catch (TypeException ex) {
            }
        }
        try {
            if (em != null) {
                // The URL is expanded with tr.getName(), whereas the endpoint name above was
                // expanded with tr.getTaskName().
                dbUrl = em.expandString(tr.getName(), "URL", dbUrl, true);
            }
        } catch (DirectoryException ex) {
            status.setStatus(TaskStatus.FAILED);
            status.setDescription("configExpand", new Attribute[]{new Attribute("URL")});
            status.setException(ex);
            try {
                publisher.update((TaskStatus) status.clone());
            } catch (CloneNotSupportedException e) {
            }
            ReportWriter.log.error("EndpointTools: Unable to expand endpoint URL", ex);
            return null;
        }
        // Get login
        String user = null;
        // uriAttr is reused for the login attribute, which has to pass the same existence and
        // type-code-7 check.
        uriAttr = attributes.getAttribute("login");
        if (uriAttr == null || uriAttr.getType() != 7) {
            status.setStatus(TaskStatus.FAILED);
            status.setDescription("endpointLogin", null);
            try {
                publisher.update((TaskStatus) status.clone());
            } catch (CloneNotSupportedException e) {
            }
            ReportWriter.log.error("EndpointTools: Unable expand login in endpoint");
            return null;
        } else {
            try {
                user = uriAttr.getString();
            } catch (TypeException ex) {
            }
        }
        try {
            if (em != null) {
                user = em.expandString(tr.getName(), "user", user, true);
            }
        } catch (DirectoryException ex) {
            status.setStatus(TaskStatus.FAILED);
            status.setDescription("configExpand", new Attribute[]{new Attribute("user")});
            status.setException(ex);
            try {
                publisher.update((TaskStatus) status.clone());
            } catch (CloneNotSupportedException e) {
            }
            ReportWriter.log.error("EndpointTools: Unable expand user in endpoint");
            return null;
        }
        // The password is not read from the endpoint attributes but looked up by a key built from
        // the endpoint id; for example, id 12 gives E-12-password.
        String passwordKey = "E-" + endpointData.getId() + "-password";
        // The cast requires the class loader of wm's class to be a ModuleClassLoader; any other
        // loader throws ClassCastException here.
        ModuleClassLoader mcl = (ModuleClassLoader) wm.getClass().getClassLoader();
        String password = mcl.getPassword(passwordKey);
        Connection conn = null;
        Properties connectionProps = new Properties();
        // MySQL URLs get reconnect, validation, keep-alive and pool-size properties, and they
        // still go through the credential checks below.
        if (dbUrl.startsWith("jdbc:mysql:")) {
            connectionProps.put("autoReconnect", "true");
            connectionProps.put("validationQuery", "SELECT 1");
            connectionProps.put("testOnBorrow", "true");
            connectionProps.put("validationQueryTimeout", 10);
            connectionProps.put("tcpKeepAlive", "true");
            connectionProps.put("maxTotal", "32");
        }
        // Every URL except a UCanAccess one needs both a user and a password; when one is missing,
        // the call fails with a missingLoginPassword exception that names it.
        if (!dbUrl.startsWith("jdbc:ucanaccess:")) {
            if (user == null) {
                if (em != null) {
                    ReportWriter.log.error(em.getUniqueName() + ": Unable to create connection to database, user is invalid.");
                } else {
                    ReportWriter.log.error("Endpoint: Unable to create connection to database, user is invalid.");
                }

                status.setStatus(TaskStatus.FAILED);
                status.setDescription("configExpand", new Attribute[]{new Attribute("user")});
                EndpointException ex = new EndpointException("missingLoginPassword", new Attribute[]{new Attribute("user")});
                status.setException(ex);
                try {
                    publisher.update((TaskStatus) status.clone());
                } catch (CloneNotSupportedException e) {
                }
                return null;
            }
            if (password == null) {
                if (em != null) {
                    ReportWriter.log.error(em.getUniqueName() + ": Unable to create connection to database, user is invalid.");
                } else {
                    ReportWriter.log.error("Endpoint: Unable to create connection to database, user is invalid.");
                }
                status.setStatus(TaskStatus.FAILED);
                status.setDescription("configExpand", new Attribute[]{new Attribute("password")});
                EndpointException ex = new EndpointException("missingLoginPassword", new Attribute[]{new Attribute("password")});
                status.setException(ex);
                try {
                    publisher.update((TaskStatus) status.clone());
                } catch (CloneNotSupportedException e) {
                }
                ReportWriter.log.error("EndpointTools: Endpoint password was not found");
                return null;
            }
            connectionProps.put("user", user);
            connectionProps.put("password", password);
        } else {
            // UCanAccess keeps its mirror database on disk under the install path
            connectionProps.put("memory", "false");
            // The mirror folder is the tmp directory under the workflow manager's install path,
            // reached through em's workflow instance.
            connectionProps.put("mirrorFolder", em.getWorkflowInstance().getManager().getInstallPath() + "/tmp");
        }
        // A new connector is built on each call and kept nowhere, unlike the test connectors,
        // which are stored in static fields.
        DatabaseConnector connector = new DatabaseConnectorImpl(wm, dbUrl, connectionProps);
        return connector;
    }

}
