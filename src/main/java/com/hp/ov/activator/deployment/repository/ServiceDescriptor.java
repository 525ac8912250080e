package com.hp.ov.activator.deployment.repository;

import com.hp.ov.activator.depengNLS.MsgHandler;
import com.hp.ov.activator.util.DBVendor;
import com.hp.ov.activator.util.db.Vendor;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.sql.DataSource;

/**
 * The main object describing a service composition. Instantiates
 * as a basic structural object and contains all necessary information to be serialized.
 * <p>
 * A service is registered in the repository by using method <code>store</code>.
 *
 */

public class ServiceDescriptor
        implements ServicesConstants, Serializable, Comparable
{
    private static final long serialVersionUID = 4372957944021274734L;

    /**
     * Unique ID number for this service.
     */
    public int id;

    /**
     * Name of this service.
     */
    public String name;

    /**
     * The namespace for this service.
     */
    public String namespace;

    /**
     * The description of the service.
     */
    public String description;

    /**
     * A list containing input parameters.
     */
    public ArrayList inputParameters;

    /**
     * A list containing service calls.
     */
    public ArrayList serviceCalls;

    /**
     * The status of this service, enabled, disabled or invalidated.
     */
    public ServiceStatusDescriptor status;

    /* Execution mode. */
    public int mode;

    /**
     * -1 means no plugin. storeBasicData then names six columns and leaves the plugin column out.
     * retrieveServices sets this to the plugin it queried.
     */
    public int pluginID;

    /**
     * Creates a basic structural object for the main fields.
     *
     * @param id ID number for the service
     * @param name Name of the service
     * @param namespace Namespace for the service
     * @param description Service description
     * @param mode Execution mode
     * @param inputParameters List of input parameter descriptors
     * @param serviceCalls List of service call descriptors
     * @param enabled Enabled value
     * @param pluginID Plugin ID
     */
    public ServiceDescriptor(int id, String name, String namespace, String description, int mode,
                             ArrayList inputParameters, ArrayList serviceCalls, boolean enabled, int pluginID)
    {
        this.id = id;
        this.name = name;
        this.namespace = namespace;
        this.description = description;
        this.mode = mode;
        this.inputParameters = inputParameters;
        this.serviceCalls = serviceCalls;
        // Only ENABLED or DISABLED can come from this constructor. INVALIDATED needs the
        // constructor that takes a ServiceStatusDescriptor.
        this.status = enabled ? new ServiceStatusDescriptor(ENABLED) : new ServiceStatusDescriptor(DISABLED);
        this.pluginID = pluginID;
    }

    /**
     * Creates a basic structural object for the main fields.
     *
     * @param id id generated for this service
     * @param name name of the service
     * @param namespace namespace for the service
     * @param description service description
     * @param mode execution mode
     * @param inputParameters list of input parameter descriptors
     * @param serviceCalls list of service call descriptors
     * @param status status of this service
     * @param pluginID plugin ID
     */
    public ServiceDescriptor(int id, String name, String namespace, String description, int mode,
                             ArrayList inputParameters, ArrayList serviceCalls, ServiceStatusDescriptor status, int pluginID)
    {
        this.id = id;
        this.name = name;
        this.namespace = namespace;
        this.description = description;
        this.mode = mode;

        // The lists are kept by reference, so later changes the caller makes to them show up in
        // this descriptor.
        this.inputParameters = inputParameters;
        this.serviceCalls = serviceCalls;
        this.status = status;
        this.pluginID = pluginID;
    }

    /**
     * Returns a general description of the service, including input parameters and called services.
     *
     * @return String representation of the available data about this service.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        // status must be set here; a null status throws NullPointerException.
        sb.append(MessageFormat.format(MsgHandler.getString("264", "Identifier:      {0}\nName:            {1}\nNamespace:       {2}\nDescription:     {3}\nMode:            {4}\nStatus:          {5}\n"),
                                       new Object[] {new Integer(id), name, namespace,
                                                     description, new Integer(mode), status.toString()}));
        Iterator i = null;
        // One counter numbers both sections. With two parameters and one call, the lines read
        // Parameter1, Parameter2, Parameter3.
        int parIndex = 0;

        // Print input parameters first.
        if (null != inputParameters)
        {
            sb.append(MsgHandler.getString("265", "Input parameters:\n"));
            i = inputParameters.iterator();
            while (i.hasNext())
            {
                ParameterDescriptor param = (ParameterDescriptor) i.next();
                sb.append(MessageFormat.format(MsgHandler.getString("261", "Parameter{0}:       {1}\n"),
                                               new Object[] { new Integer(++parIndex), param.toString() }));
            }
        }
        else
            sb.append(MsgHandler.getString("266", "No input parameters.\n"));

        // Append called services.
        if (null != serviceCalls)
        {
            sb.append(MsgHandler.getString("267", "Called services:\n"));
            i = serviceCalls.iterator();
            while (i.hasNext())
            {
                ServiceCallDescriptor calledServ = (ServiceCallDescriptor) i.next();
                sb.append(MessageFormat.format(MsgHandler.getString("261", "Parameter{0}:       {1}\n"),
                                               new Object[] { new Integer(++parIndex), calledServ.toString() }));
            }
        }
        else
            sb.append(MsgHandler.getString("268", "No services called.\n"));

        return sb.toString();
    }

    /**
     * Stores service description in the repository: the basic data, the input parameters
     * and the service calls with their call parameters.
     *
     * @param dbConnection Connection to the database.
     * @return the ID of the stored service
     * @throws Exception If one of the database manipulation steps fails
     */
    public int store(Connection dbConnection)
            throws Exception
    {
        PreparedStatement preparedSt;
        String insertStr;
        // Order matters here. The Services row is written first, so every link row written below
        // carries a service id that already exists. A duplicate name and namespace stops the
        // method before any link row is written. This method neither commits nor rolls back, so
        // rows written before a failure stay on the connection for its owner to handle.
        try
        {
            // Store the basic attributes first.
            storeBasicData(dbConnection);

            // Now prepare to store connection between input parameters and current service.
            preparedSt = null;
            insertStr = "INSERT INTO InputParameters VALUES ( ? , ? , ? , ? )";
        }
        catch (Exception e)
        {
            String msg = MessageFormat.format(MsgHandler.getString("269", "Exception while adding the service: {0}"),
                                              new Object[] { e.toString() });
            // This is thrown before the outer try, so a basic-data failure is wrapped only once
            // here, on top of the wrapping storeBasicData already did. Only the cause's text is
            // kept, not the cause itself.
            throw new Exception(msg);
        }
        try
        {
            try
            {
                // inputParameters must not be null here, although toString accepts null. A null
                // list ends in a NullPointerException reported through the message below. An empty
                // list writes no InputParameters rows.
                Iterator parIt                  = inputParameters.iterator();
                ParameterDescriptor par         = null;
                int parID                       = -1;
                // This is the 1-based position of each parameter in list order, which
                // checkInputParameter reads back; the third parameter is stored with 3.
                int ordered                     = 0;
                int inputParId                  = -1;
                preparedSt                      = dbConnection.prepareStatement(insertStr);
                while (parIt.hasNext())
                {
                    // Check if this parameter exists. If not, add it.
                    par     = (ParameterDescriptor) parIt.next();
                    // Parameters are shared by name across services, so this returns the existing
                    // ID when the name is already known.
                    parID   = storeParameter(dbConnection, par);

                    // Now reserve a space for link service-parameter.
                    inputParId  = getValidID(dbConnection,IN_PARAMS_TABLE, IN_PARAMS_ID, IN_PARAMS_SEQUENCE);
                    ordered++;
                    // Insert into DB.
                    preparedSt.setInt(1, inputParId);
                    // The positional insert follows the table's column order: link ID, service ID,
                    // parameter ID, position.
                    preparedSt.setInt(2, id);
                    preparedSt.setInt(3, parID);
                    preparedSt.setInt(4, ordered);

                    preparedSt.executeUpdate();
                }
            }
            catch (Exception e)
            {
                String msg = MessageFormat.format(MsgHandler.getString("270", "Exception while adding input parameters for service {0}. Exception: {1}"),
                                                  new Object[] { name, e.toString() });
                // This is thrown inside the outer try, so the caller sees this text wrapped again
                // in the outer "Exception while storing service" message.
                throw new Exception(msg);
            }
            finally
            {
                // Closing failures are ignored so they cannot replace the outcome of the inserts.
                try
                {
                    if (preparedSt != null)
                    {
                        preparedSt.close();
                        preparedSt = null;
                    }
                }
                catch (SQLException sqle)
                {
                }
            }
            // Insert service calls.
            preparedSt                          = null;
            insertStr = "INSERT INTO ServiceCalls VALUES ( ? , ? , ? , ? , ? )";
            try
            {
                preparedSt                      = dbConnection.prepareStatement(insertStr);

                // A null list and an empty list are treated alike, and both reach the single-row
                // branch below.
                if ((null != serviceCalls) && (!serviceCalls.isEmpty()))
                {
                    Iterator callIt                 = serviceCalls.iterator();
                    ServiceCallDescriptor callDesc  = null;
                    int callingId                   = -1;
                    int calledId                    = -1;
                    int callId                      = -1;
                    // Call positions restart at 1 and are counted separately from input parameter
                    // positions.
                    int ordered                     = 0;
                    // Insert each call into database and keep the <callId> later used for call parameters.
                    while (callIt.hasNext())
                    {
                        callDesc    = (ServiceCallDescriptor) callIt.next();
                        // The called service is resolved before an ID is reserved, so a failed
                        // lookup consumes no sequence value.
                        calledId    = callDesc.getIDFromName(dbConnection);

                        // Get a valid unique ID for this new call.
                        callId      = getValidID(dbConnection, SERVICES_CALL_TABLE, SERVICES_CALL_ID, SERVICES_CALL_SEQUENCE);
                        ordered++;
                        // Insert the call into database.
                        preparedSt.setInt(1, callId);
                        preparedSt.setInt(2, id);
                        preparedSt.setInt(3, calledId);
                        preparedSt.setInt(4, ordered);

                        // Set transaction value.
                        if (callDesc.transactional)
                            preparedSt.setString(5, "1");
                        else
                            preparedSt.setString(5, "0");

                        preparedSt.executeUpdate();

                        // Add call parameters.
                        storeCallParameters(dbConnection, callId, callDesc.callParameters);
                    }
                }
                else
                {
                    // No service calls: insert a single call entry without a called service.
                    preparedSt.setInt(1, getValidID(dbConnection, SERVICES_CALL_TABLE, SERVICES_CALL_ID, SERVICES_CALL_SEQUENCE));
                    preparedSt.setInt(2, id);
                    // A null CalledID marks the row as calling no service.
                    preparedSt.setNull(3, Types.INTEGER);
                    preparedSt.setInt(4, 1);
                    preparedSt.setString(5, "1");

                    preparedSt.executeUpdate();
                }
            }
            catch (Exception e)
            {
                String msg = MessageFormat.format(MsgHandler.getString("271", "Exception while adding service calls for service {0}. Exception: {1}"),
                                                  new Object[] { name, e.toString() });
                throw new Exception(msg);
            }
            finally
            {
                try
                {
                    if (preparedSt != null)
                    {
                        preparedSt.close();
                        preparedSt = null;
                    }
                }
                catch (SQLException sqle)
                {
                }
            }

            // id is returned unchanged; this method never generates the service ID itself.
            return id;
        }
        catch (Exception e)
        {
            String msg = MessageFormat.format(MsgHandler.getString("272", "Exception while storing service {0}. Exception: {1}"),
                                              new Object[] { name, e.toString() });
            throw new Exception(msg);
        }
    }

    /**
     * Stores descriptor's basic data in the repository:
     * <br>&nbsp;&nbsp; - <code>id, name, description, status, namespace, mode</code> and, if set, the plugin ID
     *
     * @param dbConnection Connection to database.
     * @throws Exception if the service already exists or the insertion fails
     */
    public void storeBasicData(Connection dbConnection)
            throws Exception
    {
        PreparedStatement preparedSt        = null;
        PreparedStatement preparedSt2       = null;
        ResultSet rs                        = null;
        try
        {
            // First verify that this service does not already exist.
            preparedSt = dbConnection.prepareStatement("SELECT ServiceID FROM Services WHERE Name= ? AND Namespace= ? ");
            // The check uses both name and namespace, so the same name may exist in different
            // namespaces. Under SQL equality a null name or namespace matches no row, so the check
            // passes for it.
            preparedSt.setString(1, name);
            preparedSt.setString(2, namespace);
            rs = preparedSt.executeQuery();
            if (rs.next())
            {
                String msg = MessageFormat.format(MsgHandler.getString("273", "Service {0} is already in the database."),
                        new Object[] { name });
                // This is thrown inside the try, so it reaches the caller wrapped in the
                // "Exception while adding the service" text.
                throw new Exception(msg);
            }

            // Now insert the new service, one new tuple in the table 'Services'.
            String insertQuery      = null;
            // Without a plugin, the insert names six columns and leaves the plugin column out. Any
            // other value uses a positional seven-column insert that relies on the table's column
            // order.
            if(pluginID == -1)
            	insertQuery = "INSERT INTO SERVICES (SERVICEID, NAME, DESCRIPTION, ENABLED, NAMESPACE, EXECMODE) VALUES ( ?,? ,? ,? ,? ,? )";
            else insertQuery = "INSERT INTO Services VALUES ( ? , ? , ? , ? , ? , ?, ?)";
            preparedSt2             = dbConnection.prepareStatement(insertQuery);
            preparedSt2.setInt(1, id);
            preparedSt2.setString(2, name);
            preparedSt2.setString(3, description);
            // Status is stored as its decimal string, for example ENABLED as "1"; retrieveServices
            // parses it back.
            preparedSt2.setString(4, status.toString());
            preparedSt2.setString(5, namespace);
            preparedSt2.setInt(6, mode);
            if(pluginID != -1)
            	preparedSt2.setInt(7, pluginID); 
            preparedSt2.executeUpdate();
        }
        catch (Exception e)
        {
            String msg = MessageFormat.format(MsgHandler.getString("269", "Exception while adding the service: {0}"),
                                              new Object[] { e.toString() });
            throw new Exception(msg);
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                    rs = null;
                }
                if (preparedSt != null)
                {
                    preparedSt.close();
                    preparedSt = null;
                }
                if (preparedSt2 != null)
                {
                    preparedSt2.close();
                    preparedSt2 = null;
                }
            }
            catch (SQLException sqle)
            {
            }
        }
    }

    /**
     * Method to add a parameter to the repository. If a parameter exists, returns its ID, otherwise
     * inserts it with a new ID fetched from the repository.
     *
     * @param dbConnection Connection to the database.
     * @param param Descriptor of the parameter to be stored.
     * @return <code>parID</code> which is either a new unique ID or a the existing ID of this parameter
     * @throws Exception If any query to the database fails
     */
    public int storeParameter(Connection dbConnection, ParameterDescriptor param)
            throws Exception
    {
        int parID                       = -1;
        PreparedStatement preparedSt    = null;
        ResultSet rs                    = null;
        PreparedStatement preparedSt1   = null;
        try
        {
            // Lookup is by name only. An existing parameter keeps its stored description, and the
            // one given here is ignored.
            preparedSt                  = dbConnection.prepareStatement("SELECT ParamID FROM Parameters WHERE Name= ? ");
            preparedSt.setString(1, param.name);
            rs = preparedSt.executeQuery();

            // The finally block still closes the result set and statements on this early return.
            if (rs.next())
                return rs.getInt(1);
            // Else, parameter has never been used so we add it.
            int newId = getValidID(dbConnection, PARAMETERS_TABLE, PARAMETERS_ID, PARAMETERS_SEQUENCE);
            preparedSt1 = dbConnection.prepareStatement("INSERT INTO Parameters VALUES ( ? , ? , ? )");
            preparedSt1.setInt(1, newId);
            preparedSt1.setString(2, param.name);
            preparedSt1.setString(3, param.description);
            preparedSt1.executeUpdate();
            // Return the ID assigned to the parameter.
            return newId;
        }
        catch (Exception e)
        {
            String msg = MessageFormat.format(MsgHandler.getString("274", "Exception while adding the parameter {0}. Exception: {1}"),
                                              new Object[] { param, e.toString() });
            throw new Exception(msg);
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                    rs = null;
                }
                if (preparedSt != null)
                {
                    preparedSt.close();
                    preparedSt = null;
                }
                if (preparedSt1 != null)
                {
                    preparedSt1.close();
                    preparedSt1 = null;
                }
            }
            catch (SQLException sqle)
            {
            }
        }
    }

    /**
     * Store parameters required for a call. It is NOT checked if these are input parameters
     * for the service composition.
     *
     * @param dbConnection Connection to database
     * @param callId call ID
     * @param callParameters call parameters
     * @throws Exception If quering database fails
     */
    public void storeCallParameters(Connection dbConnection, int callId, List callParameters)
            throws Exception
    {
        PreparedStatement preparedSt    = null;
        String insertStr                = "INSERT INTO CallParameters VALUES ( ? , ? , ? , ? , ? )";
        ResultSet rs                    = null;
        try
        {
            preparedSt                  = dbConnection.prepareStatement(insertStr);
            // callParameters must not be null; an empty list writes no rows.
            Iterator callParIt          = callParameters.iterator();
            int callParId               = -1;
            int parId                   = -1;
            ParameterDescriptor callPar = null;
            // Positions restart at 1 for every call.
            int ordered                 = 0;
            while (callParIt.hasNext())
            {
                // Check if this parameter exists. If not, add it.
                callPar = (ParameterDescriptor) callParIt.next();
                parId   = storeParameter(dbConnection, callPar);

                // Now reserve a space for link call-parameter.
                callParId   = getValidID(dbConnection, CALL_PARAMS_TABLE, CALL_PARAMS_CALL_ID, CALL_PARAMS_SEQUENCE);
                ordered++;
                // Column order is row ID, parameter ID, call ID, position, required flag; the
                // parameter comes before the call here, unlike in InputParameters.
                preparedSt.setInt(1, callParId);
                preparedSt.setInt(2, parId);
                preparedSt.setInt(3, callId);
                preparedSt.setInt(4, ordered);

                // The required flag is stored as "1" or "0".
                if (callPar.required)
                    preparedSt.setString(5, "1");
                else
                    preparedSt.setString(5, "0");

                preparedSt.executeUpdate();
            }
        }
        catch (Exception e)
        {
            String msg = MessageFormat.format(MsgHandler.getString("275", "Exception while adding call parameters: {0}"),
                                              new Object[] { e.toString() });
            throw new Exception(msg);
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                    rs = null;
                }
                if (preparedSt != null)
                {
                    preparedSt.close();
                    preparedSt = null;
                }
            }
            catch (SQLException sqle)
            {
            }
        }
    }

    /**
     * Check the ordering of the given parameter as an input parameter of a service.
     *
     * @param ds data source to obtain a connection from
     * @param fromID ID of the service
     * @param callingPar name of the parameter
     * @return the order of the parameter among the service's input parameters
     * @throws Exception if the parameter is not found or a query fails
     */
    public int checkInputParameter(DataSource ds, int fromID, String callingPar)
            throws Exception
    {
        int orderNo             = -1;
        int parameterID         = -1;
        Connection dbConnection = null;
        PreparedStatement ps    = null;
        ResultSet rs            = null;
        PreparedStatement ps1   = null;
        ResultSet rs1           = null;
        try
        {
            // This method takes its own connection from the data source and closes it in the
            // finally block, independent of any connection used by store.
            dbConnection                = ds.getConnection();
            String query                = null;

            // Search for parameter ID.
            query = "SELECT ParamID FROM Parameters WHERE Name= ? ";
            ps                          = dbConnection.prepareStatement(query);
            ps.setString(1, callingPar);
            rs                          = ps.executeQuery();
            // The parameter is looked up by name first because InputParameters holds only
            // parameter IDs.
            if (rs.next())
                parameterID = rs.getInt(1);
            else
            {
                String msg = MessageFormat.format(MsgHandler.getString("276", "Cannot find calling parameter {0} in the Parameters table."),
                        new Object[] { callingPar });
                throw new Exception(msg);
            }

            // Search for parameter's order as input parameter of this service.
            query                       = "SELECT Ordered FROM InputParameters WHERE ServiceID = ? AND ParamID = ? ";
            ps1                         = dbConnection.prepareStatement(query);
            // fromID selects the service; the name field is used only in the error message below.
            ps1.setInt(1, fromID);
            ps1.setInt(2, parameterID);
            rs1                         = ps1.executeQuery();
            if (rs1.next())
                orderNo = rs1.getInt(1);
            else
            {
                String msg = MessageFormat.format(MsgHandler.getString("277", "Cannot find calling parameter {0} as an input parameter of service {1}"),
                        new Object[] { callingPar, name });
                throw new Exception(msg);
            }
        }
        catch (Exception e)
        {
            String msg = MessageFormat.format(MsgHandler.getString("278", "Exception while searching for call parameter {0}. Exception: {1}"),
                                              new Object[] { callingPar, e.toString() });
            throw new Exception(msg);
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                    rs = null;
                }
                if (ps != null)
                {
                    ps.close();
                    ps = null;
                }
                if (rs1 != null)
                {
                    rs1.close();
                    rs1 = null;
                }
                if (ps1 != null)
                {
                    ps1.close();
                    ps1 = null;
                }
            }
            catch (SQLException sqlex)
            {
            }
            finally
            {
                // This is a nested finally so the connection is closed even if closing a statement
                // throws.
                try
                {
                    if (dbConnection != null)
                        dbConnection.close();
                }
                catch (SQLException sqlexx)
                {
                }
            }
        }
        return orderNo;
    }

    /**
     * Fetches a unique ID for a new record in a specific table. First each fetched
     * ID is verified to ensure it doesn't exist in the table specified. Also there
     * is a check for <code>Integer.MAX_VALUE</code>. (If reached, the sequence is recycled.)
     *
     * @param dbConnection Connection to the database.
     * @param table String representing the table to which this number is returned.
     * @param colName String specifying the column in which the number should be looked for.
     * @param sequence Name of the sequence the number is taken from.
     * @return <code>generatedId</code> containing the new id number
     * @throws Exception If application is unable to fetch new ID numbers
     */
    public int getValidID(Connection dbConnection, String table, String colName, String sequence)
            throws Exception
    {
        // By default, returned value is a 'bad' value.
        int generatedId                 = -1;
        PreparedStatement preparedSt    = null;
        ResultSet rs                    = null;
        try
        {
            // DROP and CREATE a sequence again in case a MAX_VALUE exception is encountered.
            // However, do this only once.
            int sequenceUp = 1;
            // The loop runs until a sequence value is found that is not yet used in the table, so
            // IDs already present are skipped.
            while (generatedId < Integer.MAX_VALUE)
            {

                // Get next value in sequence.
                String sqlStr = null;
                // Oracle reads the sequence through dual; any other vendor uses the
                // nextval('name') function form.
                if (DBVendor.getVendor() == Vendor.Oracle)
                    sqlStr = "SELECT " + sequence + ".NEXTVAL FROM dual";
                else
                    sqlStr = "SELECT nextval('" + sequence + "')";

                // table, colName and sequence are concatenated into the SQL, so they must be plain
                // identifiers such as the ServicesConstants names.
                preparedSt      = dbConnection.prepareStatement(sqlStr);
                rs              = preparedSt.executeQuery();
                rs.next();
                generatedId     = rs.getInt(1);
                try
                {
                    rs.close();
                    preparedSt.close();
                }
                catch (SQLException sqlex)
                {
                }

                // Check if this ID already exists.
                preparedSt      = dbConnection.prepareStatement("SELECT * FROM " + table + " WHERE " + colName + "= ? ");
                preparedSt.setInt(1, generatedId);
                rs = preparedSt.executeQuery();

                // In case this ID does not yet exist, return it. Else, other ID must be tried.
                if (!rs.next())
                    break;
                else
                {
                    try
                    {
                        rs.close();
                        preparedSt.close();
                    }
                    catch (SQLException sqlex)
                    {
                    }
                }
                if (sequenceUp == 1)
                {

                    // This is reached only when MAX_VALUE is already taken in the table. After the
                    // re-create, generatedId still equals MAX_VALUE, so the loop ends and the
                    // check below throws.
                    if (generatedId == Integer.MAX_VALUE)
                    {
                        // DROP the old sequence and create a new one with the same name.
                        preparedSt = dbConnection.prepareStatement("DROP SEQUENCE " + sequence);
                        preparedSt.executeUpdate();

                        try
                        {
                            preparedSt.close();
                        }
                        catch (SQLException sqlex)
                        {
                        }
                        // The sequence is recreated under the same name, starting at 1, so callers
                        // keep using the same sequence constant.
                        preparedSt = dbConnection.prepareStatement("CREATE SEQUENCE " + sequence + " START WITH 1 INCREMENT BY 1 NOMINVALUE NOMAXVALUE NOCYCLE CACHE 20 NOORDER");
                        preparedSt.executeUpdate();

                        sequenceUp = 2;
                        try
                        {
                            preparedSt.close();
                        }
                        catch (SQLException sqlex)
                        {
                        }
                    }
                }
            }

            // Finally, if generatedID is max value exception must be thrown.
            if (generatedId == Integer.MAX_VALUE)
            {
                // MAX_VALUE is never returned; whether it is free or taken, it ends in this
                // exception.
                String msg = MessageFormat.format(MsgHandler.getString("225", "Maximum number of sequence {0} reached."),
                                                  new Object[] { sequence });
                throw new Exception(msg);
            }
        }
        catch (Exception e)
        {
            String msg = MessageFormat.format(MsgHandler.getString("226", "Exception in getValidID. Table: {0}. Sequence: {1}. Key: {2}. Exception: {3}"),
                                              new Object[] { table, sequence, colName, e.toString() });
            throw new Exception(msg);
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                    rs = null;
                }
                if (preparedSt != null)
                {
                    preparedSt.close();
                    preparedSt = null;
                }
            }
            catch (SQLException sqle)
            {
            }
        }
        // This is always a value read from the sequence and not found in the table at the time of
        // the check.
        return generatedId;
    }

    /**
     * Implementation of the <code>compareTo</code> method of class <code>Comparable</code>.
     * Descriptors are alphabetically ordered by their namespace and name.
     *
     * @param o The object to which this one is compared.
     * @return the result of comparing the qualified names of the descriptors
     */
    public int compareTo(Object o)
    {
        ServiceDescriptor newD = (ServiceDescriptor) o;
        // This compares "namespace.name", so "GLOBAL.a" sorts before "GLOBAL.b". A null part
        // compares as the text "null". A non-ServiceDescriptor argument throws ClassCastException.
        return (namespace + "." + name).compareTo(newD.namespace + "." + newD.name);
    }

    /**
     * Retrieves all services for a specific plugin.
     *
     * @param dbConnection connection to the database
     * @param pluginID ID of the plugin
     * @return the services of the plugin, or <code>null</code> if there are none
     * @throws Exception if the query fails
     */
    public static ServiceDescriptor[] retrieveServices(Connection dbConnection, int pluginID)
            throws Exception
    {
        // This stays null, not an empty array, when the plugin has no services, so callers must
        // check for null.
        ServiceDescriptor[] descriptors     = null;
        PreparedStatement preparedStatement = null;
        ResultSet rs                        = null;
        // No plugin column is selected; each descriptor gets the pluginID passed in.
        String query                        = "SELECT SERVICEID, NAME, DESCRIPTION, ENABLED, NAMESPACE, EXECMODE FROM SERVICES WHERE PLUGINID=?";
        try
        {
            preparedStatement = dbConnection.prepareStatement(query);
            preparedStatement.setInt(1, pluginID);
            
            rs = preparedStatement.executeQuery();
            if (rs != null)
            {
                // Now get the data and construct an array.
                if (rs.next())
                {
                    Vector v = new Vector();
                    do
                    {
                        int id                          = rs.getInt(1);
                        String name                     = rs.getString(2);
                        String descr                    = rs.getString(3);
                        // A non-numeric or null ENABLED value throws NumberFormatException. The
                        // SQLException handler below does not catch it, so it reaches the caller
                        // unwrapped.
                        ServiceStatusDescriptor status  = new ServiceStatusDescriptor(rs.getString(4));
                        String namespace                = rs.getString(5);
                        int mode                        = rs.getInt(6);

                        // A null namespace is read as GLOBAL_NAMESPACE. Parameters and calls are
                        // not loaded and stay null, so toString lists none for these descriptors.
                        ServiceDescriptor descriptor    = new ServiceDescriptor(id, name, ((namespace == null) ? GLOBAL_NAMESPACE : namespace), descr, mode, null, null, status, pluginID);
                        v.addElement(descriptor);
                    }
                    while (rs.next());

                    int descArraySize = v.size();
                    if (descArraySize != 0)
                    {
                        descriptors = new ServiceDescriptor[v.size()];
                        for (int i = 0; i < descArraySize; i++)
                            descriptors[i] = (ServiceDescriptor) v.elementAt(i);
                    }
                }

            }
        }
        catch (java.sql.SQLException sqle)
        {
            String msg = MessageFormat.format(MsgHandler.getString("279", "Exception in retrieving services for plugin {0} : {1}"), new Object[]
                                              {new Integer(pluginID), sqle.toString()});
            throw new Exception(msg);
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                    rs = null;
                }
                if (preparedStatement != null)
                {
                    preparedStatement.close();
                    preparedStatement = null;
                }
            }
            catch (SQLException sqle)
            {
            }
        }
        return descriptors;
    }

}
