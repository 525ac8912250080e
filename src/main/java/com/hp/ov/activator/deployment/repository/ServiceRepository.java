package com.hp.ov.activator.deployment.repository;

import com.hp.ov.activator.depengNLS.MsgHandler;
import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.servicebuilder.model.AtomicService;
import com.hp.ov.activator.servicebuilder.model.FunctionalService;
import com.hp.ov.activator.servicebuilder.model.PAR;
import com.hp.ov.activator.servicebuilder.model.PARComponent;
import com.hp.ov.activator.servicebuilder.model.ServiceInfo;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.sql.DataSource;

/**
 * Service repository: contains the service's object representation.
 * Maintains a cache version of all the service objects.
 */
public class ServiceRepository
{   
   public static final String SERVICE_REPOSITORY = "Service Repository";
	
	// Directory and file names
	public static final String SERVICE_ID = "service_id";
	
   protected ServiceActivationBean sa = null;

	// log
	private Logger log = null;
	
	// file representing service ID
	private File fRep = null;
   
   // Cache variables 
   private List<ServiceDescriptor> cacheServices = null;
   // keyed by namespace.name
   private Map<String, ServiceDescriptor> hashCache = null;

   // PAR Repository
   private final PARRepository parr; 
   
   
   /**
	 * Default Constructor.
	 * @param fRep the directory containing the plugin repositories.
	 */
	public ServiceRepository(File fRep, Logger log, PARRepository parr) throws Exception 
   { 
      this.log = log;
		this.fRep = new File(fRep, SERVICE_ID);

      this.sa = new ServiceActivationBean();
      // The cache is filled from the database during construction, so a failure here makes the
      // constructor throw. This runs before parr is assigned.
      _initCacheServices();
		this.parr = parr;
   }
   
   /**
    * Constructor using a dataSource.
    * @param dataSource the data source
    */
   public ServiceRepository(File fRep, Logger log, PARRepository parr, DataSource dataSource) 
				throws Exception
   {
		this.log = log;
		this.fRep = new File(fRep, SERVICE_ID);
      sa = new ServiceActivationBean(dataSource);
      _initCacheServices();
		this.parr = parr;
   }

   /**
    * Constructor using database connection details.
    * @param username database user
    * @param password database password
    * @param hostName database host
    * @param port database port
    * @param database database name
    */
   public ServiceRepository(File fRep, Logger log, PARRepository parr, String username, 
				String password, String hostName, String port, String database) throws Exception
   {
      this.log = log;
		this.fRep = new File(fRep, SERVICE_ID);
      sa = new ServiceActivationBean(username, password, hostName, port, database);
      _initCacheServices();
		this.parr = parr;
   }

   
	/**
    * Registers services (insert if not present in repository, or update if different from existing one).
    * Returns an array with the names of the invalidated Functional Services.
	 * @param par PAR file
	 * @param pluginID plugin repository id in the database
	* @return array with the names of the invalidated Functional Services
	* @throws DeploymentException
	 */
   public synchronized String[] registerServices(PAR par, int pluginID) throws DeploymentException 
   {
	   // The method is synchronized so that registrations of different PARs do not interleave
	   // their database and cache updates.
	   log.enqueue(2, 0, SERVICE_REPOSITORY, -1, null, 
			MessageFormat.format(MsgHandler.getString("189", "Registering Atomic Tasks for PAR {0}"), 
			new Object[]{par.getName()}));      

	   try
		{
			String[] invalidated = null;
			invalidated = NULL_INVALIDATED_ARRAY;
			
			PARComponent as = par.getAtomicServices();
			for (int i = 0; i < as.getSize(); i++)
			{
				AtomicService service = (AtomicService) as.get(i);
				try 
				{
					// This fetch serves only as an existence probe. Its result is discarded, and a
					// failure routes the service to the create path in the catch block.
					sa.fetchServiceByName(service.getName(), par.getNameSpace());
					String[]  invalidatedLocal = _updateService(par, service);
					invalidated = _concatAndMerge(invalidated, invalidatedLocal);
				}
				catch (Exception e) 
				{      
					String message = "Unable to find task " + service.getName() + " with namespace " +
						par.getNameSpace();
					// if we don't find it, create it
					if (e.getMessage().indexOf(message) >= 0)
					{
						_createNewService(par.getNameSpace(), service, pluginID);
					}
					else //unknown problem
					{ 
						throw e; 
					}
				}
         }
			
			// After every atomic task in the PAR is created or updated, tasks registered to this
			// plugin but absent from the PAR are removed.
			String[] invalidateLocal = deleteUnusedServices(par, pluginID);
			invalidated = _concatAndMerge(invalidated, invalidateLocal);
         return invalidated;
      }
      catch (RemoteException e)
      {  
		   log.enqueue(0, 0, SERVICE_REPOSITORY, -1, null, 
				MessageFormat.format(MsgHandler.getString("190", "Error registering Atomic Tasks for PAR {0}: {1}"),
				new Object[]{par.getName(), e}));	
			Object[] args = {par.getName(), e};
			String message = MessageFormat.format(MsgHandler.getString("49",
				"Error creating Atomic Task for PAR {0}: {1}"), args);
		   throw new DeploymentException(message);
      }
      catch (Exception e)
      {
      	Object[] args = {par.getName(), e};
		   log.enqueue(0, 0, SERVICE_REPOSITORY, -1, null, 
				MessageFormat.format(MsgHandler.getString("190", "Error registering Atomic Tasks for PAR {0}: {1}"),
				args));	
			String message = MessageFormat.format(MsgHandler.getString("49",
				"Error creating Atomic Task for PAR {0}: {1}"), args);
		   throw new DeploymentException(message);
      }

   }

	private String[] _updateService(PAR par, AtomicService service) throws Exception
	{
		log.enqueue(2, 0, SERVICE_REPOSITORY, -1, null, MessageFormat.format(
			MsgHandler.getString("191", "Updating task {0} in namespace {1}"),
			new Object[]{service.getName(), par.getNameSpace()}));
			
		// do the update
		sa.changeServiceBasicData(service.getName(), par.getNameSpace(), null, null, 
			service.getDescription(), new Integer(service.getMode()), 
			service.isExportable()? new Integer(ServicesConstants.ENABLED): new Integer(ServicesConstants.DISABLED));
		ArrayList list = new ArrayList();
		for (int j = 0; j < service.getArgs().length; j++)
		{
			list.add(new ParameterDescriptor(service.getArgs()[j], "", true));
		}
		// The fetch runs after the basic data change but before changeInputParameters, so oldList
		// still holds the stored parameters to compare against.
		ServiceDescriptor serviceDescriptor = sa.fetchServiceByName(service.getName(), 
			par.getNameSpace());
		// having a new inputParameter list, we create the input parameter
		ArrayList oldList = serviceDescriptor.inputParameters;
		sa.changeInputParameters(service.getName(), par.getNameSpace(), list);		

      String[] invalidated = null;
		// Callers are invalidated only when the parameter list changes. Otherwise null is
		// returned, which _concatAndMerge treats as "nothing invalidated".
		if (!oldList.equals(list))
		{
			invalidated = _updateRelatedServices(serviceDescriptor);  
		}
		
		serviceDescriptor.inputParameters = list;
		cacheUpdate(serviceDescriptor);
		
		return invalidated;
	}

	private String[] deleteUnusedServices(PAR par, int pluginID) throws Exception
	{
		// get an array of the names of all services that are registered to this plugin
		ServiceDescriptor[] sd =  sa.fetchServicesByPluginID(pluginID);
		// When the plugin has no registered services, the result is null, meaning nothing was
		// invalidated.
		if (sd == null) return null;
				
		// if the PAR is the same between the repository and the new PAR
		// we need to delete all services that do not appear in the PAR
		PARComponent c = ( par == null ? null : par.getAtomicServices());
		String namSpace = par.getNameSpace();
		AtomicService as = null, svc = null;
		
		String[] invalidated = null;
		invalidated = NULL_INVALIDATED_ARRAY;
		
		
		for (int i=0; i <sd.length; i++)
		{
			ServiceDescriptor service = sd[i];
			svc  = new AtomicService(service.name);

			String[] invalidatedLocal;
			
			// if service was not found in PAR, we need to remove it from the database
			as=(par == null ? null : (AtomicService)c.get(svc));
			
			if (as == null)
			{
				try 
				{
               log.enqueue(2, 0, SERVICE_REPOSITORY, -1, null, 
						MessageFormat.format(MsgHandler.getString("192", "Deleting task {0} in namespace {1}"),
						new Object[]{service.name, namSpace}));	
					// A service missing from the PAR has its callers invalidated first, then it is
					// removed from the database and then from the cache. A failure on one service
					// is logged and the loop continues with the next.
					invalidatedLocal = _updateRelatedServices(service.name, 
						namSpace == null ? "GLOBAL": namSpace);
					sa.removeServiceByName(service.name, namSpace == null ? "GLOBAL": namSpace);
					cacheDelete(namSpace == null ? "GLOBAL": namSpace, service.name);
					invalidated = _concatAndMerge(invalidated, invalidatedLocal);
				}
				catch (Exception e) 
				{
					//ignore
				   log.enqueue(1, 0, SERVICE_REPOSITORY, -1, null, 
                  MessageFormat.format(MsgHandler.getString("193",
                  "Problem deleting task {0} in namespace {1}: {2}"), new Object[]{service.name, namSpace, e}));	
				}
			}
		}	
		
		return invalidated;
	}

	/**
	 * This removes every atomic task listed in the PAR, whether or not it exists in the
	 * repository. Each failure is logged and skipped.
	 */
	String[] deleteServices(PAR par) throws Exception
	{
		PARComponent c = ( par == null ? null : par.getAtomicServices());
		String namSpace = par.getNameSpace();
		String svcName;
		String[] invalidated = null;
		invalidated = NULL_INVALIDATED_ARRAY;
		
		// remove all services registered previously from this new PAR		
		for (int ii = 0; ii < c.getSize(); ii++)
		{
			svcName = ((AtomicService)c.get(ii)).getName();
         try
         {
            log.enqueue(2, 0, SERVICE_REPOSITORY, -1, null, 
					MessageFormat.format(MsgHandler.getString("192", "Deleting task {0} in namespace {1}"),
					new Object[]{svcName, namSpace}));		
				
				String[] invalidatedLocal = _updateRelatedServices(svcName, 
					namSpace == null ? "GLOBAL": namSpace);
            sa.removeServiceByName(svcName, namSpace == null ? "GLOBAL": namSpace);
            cacheDelete(namSpace == null ? "GLOBAL": namSpace, svcName);
				invalidated = _concatAndMerge(invalidated, invalidatedLocal);
         }
         catch (Exception e)
         {
            //ignore
            log.enqueue(1, 0, SERVICE_REPOSITORY, -1, null, 
					MessageFormat.format(MsgHandler.getString("193",
					"Problem deleting task {0} in namespace {1}: {2}"), 
					new Object[]{svcName, namSpace, e}));		
         }			
		}
		return invalidated;
	}


	/**
	 * Creates a new service.
	 */
	private void _createNewService(String nameSpace, AtomicService service, int pluginID) throws Exception
	{
		// create call list
		ArrayList serviceList = null;
		// we create the input parameter array list
		ArrayList list = new ArrayList();
		for (int j = 0; j < service.getArgs().length; j++)
		{
			list.add(new ParameterDescriptor(service.getArgs()[j], "", true));
		}

		// A null namespace is stored as "GLOBAL". The id passed is 0, and the value written after
		// createService is the one logged below.
		ServiceDescriptor serviceDescriptor = new ServiceDescriptor(0, service.getName(), 
			nameSpace == null ? "GLOBAL": nameSpace, service.getDescription(), service.getMode(), 
			list, serviceList, service.isExportable(), pluginID );

		log.enqueue(2, 0, SERVICE_REPOSITORY, -1, null, MessageFormat.format(MsgHandler.getString("194",
		"Creating task {0} in namespace {1}"), 
		new Object[]{service.getName(), nameSpace}));

		// do actual call 
		sa.createService(serviceDescriptor);				
		// The new descriptor is added to the cache only after the database insert succeeds.
		cacheAdd(serviceDescriptor);

		log.enqueue(2, 0, SERVICE_REPOSITORY, -1, null, 
			MessageFormat.format(MsgHandler.getString("195",
			"Task {0} in namespace {1} created successfully with id {2}."), 
			new Object[]{service.getName(), nameSpace, Integer.toString(serviceDescriptor.id)}));
	}

   
   /*
    ********* FUNCTIONS ***********
    */
   public ServiceActivationBean getServiceActivationBean()
   { 
      return sa; 
	}
            
	/**
	 * List Tasks.
	 * @return array of all the tasks
	 * @throws ServiceManagerException
	 */
	public Object[] listServices() throws ServiceManagerException
   {  
	   
	   log.enqueue(2, 0, SERVICE_REPOSITORY, -1, null, 
			MsgHandler.getString("196", "Listing tasks"));	
	
      // Once loaded, the cache answers every later listing without touching the database.
      if (getCacheServices() != null)
      {
         return getCacheServicesArray();
      }
      else
      {
         try 
         {     
            Collection services = getServiceActivationBean().fetchAllServices();
            // fetchAllServices must return a LinkedList. Any other collection fails this cast, and
            // the failure is reported as a ServiceManagerException.
            this.setCacheServices((LinkedList) services);
            return services.toArray(new ServiceDescriptor[0]) ;
         }
         catch (RemoteException e)  
		   {
			   log.enqueue(0, 0, SERVICE_REPOSITORY, -1, null, 
					MessageFormat.format(MsgHandler.getString("50", "Error listing all tasks: {0}"),
					new Object[]{e}));				
				Object[] args = {e};
			   String message = MessageFormat.format(MsgHandler.getString("50", "Error listing all tasks: {0}"),
			   	args);
				throw new ServiceManagerException(message);
         }
         catch (Exception e) 
		   {
				Object[] args = {e};
			   log.enqueue(0, 0, SERVICE_REPOSITORY, -1, null, 
					MessageFormat.format(MsgHandler.getString("50", "Error listing all tasks: {0}"),
					new Object[]{args}));				
			   String message = MessageFormat.format(MsgHandler.getString("50", "Error listing all tasks: {0}"),
			   	args);
				throw new ServiceManagerException(message);
         }
      }
	}

	/**
	 * Cache all tasks that can be used in compound tasks (lookup) or
	 * that can be deployed to managed nodes.
	 *
	 * The array returned contains two arrays, the first one contain
	 * AtomicServices and the second one FunctionalServices.
	 *
	 * @throws ServiceManagerException
	 * @return array of two arrays
	 */
	public Object[] cacheAllServices() throws ServiceManagerException
	{
      log.enqueue(2, 0, SERVICE_REPOSITORY, -1, null, 
			MsgHandler.getString("197", "caching all tasks "));		


		try
		{
         Collection col = getCacheServices();
         if (col == null)
      {
         col = getServiceActivationBean().fetchAllServices();
            setCacheServices((LinkedList) col);
         }

			Vector vAtomic = new Vector(50);
			Vector vFunctional = new Vector(50);

			// get atomic tasks ready to be deployed
		ServiceDescriptor service;
			for(Iterator it = col.iterator(); it.hasNext();)
			{
				service = (ServiceDescriptor)it.next();

				// An invalidated task is grouped with compound tasks even when
				// it has no calls, and a task is atomic only when it is not invalidated and calls
				// nothing.
				if (service.status.value == ServicesConstants.INVALIDATED) {
					vFunctional.add(new FunctionalService(service) );
				}
				else if ((service.serviceCalls != null) && (!service.serviceCalls.isEmpty()))
				{
					vFunctional.add(new FunctionalService(service) );
				}
				else
				{
					vAtomic.add(new AtomicService(service) );
				}
			}


			// Cannot be null and don't have to be synchronized at the moment

			Enumeration enum1 = vAtomic.elements();
			int i = 0;
			AtomicService[] atomicServices = new AtomicService[vAtomic.size()];

			while(enum1.hasMoreElements())
			{
				atomicServices[i] = (AtomicService)enum1.nextElement();
				i++;
			}

			enum1 = vFunctional.elements();
			i = 0;
			FunctionalService[] functionalServices = new FunctionalService[vFunctional.size()];

			while(enum1.hasMoreElements())
			{
				functionalServices[i] = (FunctionalService)enum1.nextElement();
				i++;
			}

			// Element 0 holds the AtomicService array and element 1 the FunctionalService array.
			// Either array may have length zero.
			Object[] retVal = new Object[] { atomicServices, functionalServices };
			return retVal;
		}
		catch (RemoteException e)
		{
			Object[] args = {e};
			log.enqueue(0, 0, SERVICE_REPOSITORY,  -1, null, 
				MessageFormat.format(MsgHandler.getString("53", "Error caching all tasks: {0}"),
				new Object[]{args}));		
			String message = MessageFormat.format(MsgHandler.getString("53", "Error caching all tasks: {0}"), args);
			throw new ServiceManagerException(message);
		}
		catch (Exception e)
		{
   		Object[] args = {e};
	  		log.enqueue(0, 0, SERVICE_REPOSITORY,  -1, null, 
				MessageFormat.format(MsgHandler.getString("53", "Error caching all tasks: {0}"),
				new Object[]{args}));		
	  		String message = MessageFormat.format(MsgHandler.getString("53", "Error caching all tasks: {0}"), args);
			throw new ServiceManagerException(message);
   	}
	}

	/**
	 * Removes a compound task from the repository, invalidating the tasks that use it. 
	 * Returns an array of Strings with all the invalidated services' names as a result of the 
	 * deletion. Each string in the array has the namespace and name of the service.
	 * @return an array of all the invalidated services' names
	 * @param serviceName name of the service to be deleted
	 * @param namSpace namespace of the service to be deleted
	 * @exception DeploymentException
	 */
	public String[] deleteService(String serviceName, String namSpace) throws ServiceManagerException, 
		IOException, DeploymentException
	{

		log.enqueue(2, 0, SERVICE_REPOSITORY, -1, null, 
				MessageFormat.format(MsgHandler.getString("198", "removing task {0}.{1}"),
				new Object[]{namSpace, serviceName}));		
		
		try
		{
			sa = getServiceActivationBean();
			
         // find the service descriptor
         ServiceDescriptor serviceDescriptor =
            sa.fetchServiceByName(serviceName, namSpace);
			
			// check that this is a functional service
         if (serviceDescriptor.serviceCalls == null)
			{
				Object[] args = {namSpace, serviceName};
			   log.enqueue(0, 0, SERVICE_REPOSITORY, -1, null, 
					MessageFormat.format(MsgHandler.getString("54",
					"Task {0}.{1} cannot be removed. It's not a compound task."), args));		
			   String message = MessageFormat.format(MsgHandler.getString("107",
			   	"Task {0}.{1} cannot be removed. It''s not a compound task."), args);
				throw new DeploymentException(message);
			}
            
         // update all the PARs that has functionalservices referencing it
         String[] invalidated = _updateRelatedServices(serviceName, namSpace);

         // delete it from the database
         sa.removeServiceByName(serviceName, namSpace);
         cacheDelete(namSpace, serviceName);
			
			return invalidated;
		}
      catch (RemoteException e)
      {
			Object[] args = {namSpace, serviceName, e};
			String message = MessageFormat.format(MsgHandler.getString("55", "Error removing task {0}.{1}: {2}"),
				args);
			log.enqueue(0, 0, SERVICE_REPOSITORY, -1, null, message);		
			throw new ServiceManagerException(message);
			
      }
      catch (DeploymentException e)
      {
			Object[] args = {namSpace, serviceName, e};
			String message = MessageFormat.format(MsgHandler.getString("55", "Error removing task {0}.{1}: {2}"),
				args);
			log.enqueue(0, 0, SERVICE_REPOSITORY, -1, null, message);		
			throw new DeploymentException(message);
      }
		catch (Exception e)
      {
			Object[] args = {namSpace, serviceName, e};
			String message = MessageFormat.format(MsgHandler.getString("55", "Error removing task {0}.{1}: {2}"),
				args);
			log.enqueue(0, 0, SERVICE_REPOSITORY, -1, null, message);		
			throw new ServiceManagerException(message);
      }
	}

   
   /**
    * Enables or disables a service; an invalidated service cannot be enabled.
	 * @param serviceName service's name
	 * @param namSpace namespace
	 * @param enable true to enable, false to disable
    */
   public void enableService(String serviceName, String namSpace, Boolean enable) 
		throws ServiceManagerException
   {
	  	// The 1/0 value drives the "{0, choice, 0#...|1#...}" pattern that picks "disabling" or
	  	// "enabling" in the log and error messages.
	  	Integer i = enable.booleanValue() ? new Integer(1) : new Integer(0);
	  	log.enqueue(2, 0, SERVICE_REPOSITORY, -1, null, 
				MessageFormat.format(MsgHandler.getString("199", "{0, choice, 0#disabling| 1#enabling} task {1}.{2}"),
				new Object[]{i, namSpace, serviceName}));		
		try
		{
         ServiceActivationBean sa = getServiceActivationBean();
         ServiceDescriptor serviceDescriptor =
            sa.fetchServiceByName(serviceName, namSpace);
         // check wether status is invalidated, you can't enable this!
         if (serviceDescriptor.status.value == ServicesConstants.INVALIDATED)
         {
			   Object[] args = {i, namSpace, serviceName};
			   String message = MessageFormat.format(MsgHandler.getString("200",
			   	"Error {0, choice, 0#disabling| 1#enabling} task {1}.{2}: Task is INVALID. Deploy it first."),
			   	args);
			   log.enqueue(0, 0, SERVICE_REPOSITORY, -1, null, message);	
            throw new ServiceManagerException(message);
         }

			// Only compound tasks, those with a non-null serviceCalls list, are rechecked before
			// enabling. Disabling never runs the check.
			if (enable && serviceDescriptor.serviceCalls != null)
			{
				FunctionalService functionalService = new FunctionalService(serviceDescriptor);
				try
				{
					_checkService(functionalService);
					// throws DeploymentException at any error, 
					// catching all exceptions by this top level one
				}
				catch (Exception e)
				{
				   log.enqueue(0, 0, SERVICE_REPOSITORY, -1, null, 
						"Error checking task " + namSpace + "." + serviceName + ": " + e);
					Object[] args = {namSpace, serviceName, e};
					String message = MessageFormat.format(MsgHandler.getString("57",
						"Error checking task {0}.{1}: {2}"), args);
					throw new ServiceManagerException(message);
				}
			}

         sa.changeServiceBasicData(serviceName,
            namSpace, null, null, null, null,
            enable.booleanValue() ? new Integer(ServicesConstants.ENABLED):new Integer(ServicesConstants.DISABLED));
         cacheEnable(namSpace, serviceName, enable.booleanValue());
		}

		catch (RemoteException e)
		{
			Object[] args = {i, namSpace, serviceName, e};
			String message = MessageFormat.format(MsgHandler.getString("201",
				"Error {0, choice, 0#disabling| 1#enabling} task {1}.{2}: {3}"), args);
			log.enqueue(0, 0, SERVICE_REPOSITORY, -1, null, message);		
			throw new ServiceManagerException(message);
		}
		catch (Exception e)
		{
			Object[] args = {i, namSpace, serviceName, e};
			String message = MessageFormat.format(MsgHandler.getString("201",
				"Error {0, choice, 0#disabling| 1#enabling} task {1}.{2}: {3}"), args);
			log.enqueue(0, 0, SERVICE_REPOSITORY, -1, null, message);		
			throw new ServiceManagerException(message);
		}
	}

	/**
	 * Deploy the functional service to the database.
	 * @param functionalService
	 * @exception ServiceManagerException
	 */
	public String[] deployFunctional(FunctionalService functionalService)
		throws ServiceManagerException
	{
		// A null or blank namespace is stored as "GLOBAL". This keeps the cache key and the
		// database lookup consistent with the atomic tasks registered without a namespace.
		if (functionalService.getNameSpace() == null
			|| functionalService.getNameSpace().trim().equals(""))
		{
			functionalService.setNameSpace("GLOBAL");
		}

		log.enqueue(2, 0, SERVICE_REPOSITORY, -1, null, 
			MessageFormat.format(MsgHandler.getString("202", "deploying Compound Task {0}.{1}"), 
			new Object[]{functionalService.getNameSpace(),  functionalService.getName()}));	

		try
		{
			_checkService(functionalService); // throws DeploymentException at any error
			String[] invalidated = null;
			// Any exception from the fetch or from the update falls through to the create path.
			// This covers a task that does not exist yet, and also any failure raised during the
			// update.
			try
			{
				ServiceDescriptor serviceDescriptor = getServiceActivationBean()
						.fetchServiceByName(functionalService.getName(), functionalService.getNameSpace());

				log.enqueue(2, 0, SERVICE_REPOSITORY, -1, null, 
					MessageFormat.format(MsgHandler.getString("203", "updating Compound Task {0}.{1}"), new Object[]{
						functionalService.getNameSpace(),  functionalService.getName()}));	
				
				// update it
				invalidated = _updateFunctionalService(serviceDescriptor, functionalService);

				log.enqueue(2, 0, SERVICE_REPOSITORY, -1, null, 
					MessageFormat.format(MsgHandler.getString("204", "Compound Task {0}.{1} updated."), new Object[]{
						functionalService.getNameSpace(),  functionalService.getName()}));	
				
				// following execution still going on within the same try chain if exeption is thrown 
				// account for any update failing
			}
			catch (Exception e)
			{
				log.enqueue(2, 0, SERVICE_REPOSITORY, -1, null, 
					MessageFormat.format(MsgHandler.getString("205", "creating Compound Task {0}.{1}"), new Object[]{
						functionalService.getNameSpace(),  functionalService.getName()}));	
				
				_createFunctionalService(functionalService);

				log.enqueue(2, 0, SERVICE_REPOSITORY, -1, null, 
					MessageFormat.format(MsgHandler.getString("206", "Compound Task {0}.{1} created."), new Object[]{
						functionalService.getNameSpace(),  functionalService.getName()}));	
			}

			// This is null when the task was newly created, because only an update can invalidate
			// other tasks.
			return invalidated;
		}
      catch (RemoteException e)
	   {
			Object[] args = {functionalService.getNameSpace(), functionalService.getName(), e};
			String message = MessageFormat.format(MsgHandler.getString("59", "Error deploying tasks {0}.{1}: {2}"),
				args);
			log.enqueue(0, 0, SERVICE_REPOSITORY, -1, null, message);		
			throw new ServiceManagerException(message);
	   }
		catch(Exception e)
		{
			Object[] args = {functionalService.getNameSpace(), functionalService.getName(), e};
			String message = MessageFormat.format(MsgHandler.getString("60", "Error deploying task {0}.{1}: {2}"),
				args);
			log.enqueue(0, 0, SERVICE_REPOSITORY, -1, null, message);		
			throw new ServiceManagerException(message);
		}
	}

	/**
	 * This method is called by deployFunctional when it needs to update the given ServiceDescriptor with 
	 * the new functionalService data. This implies upading all attributes. If the function makes a
	 * change to the ServiceDescriptor status, it will update the cached ServiceDescriptor also 
	 * as a result.
	 * @param serviceDescriptor
	 * @param functionalService
	 * @exception BadDataException
	 * @exception Exception
	 * @exception ServiceManagerException
	 */
	private String[] _updateFunctionalService(ServiceDescriptor serviceDescriptor, 
			FunctionalService functionalService) throws BadDataException, Exception, ServiceManagerException
	{
		// First update input parameters
		String[] invalidated = NULL_INVALIDATED_ARRAY;
		// Parameter descriptors are built with a null type here, whereas atomic tasks use "".
		String[] main = functionalService.getService().getParams();
		ArrayList list = new ArrayList(main.length);
		for (int i = 0; i < main.length; i ++)
		{
			list.add(new ParameterDescriptor(main[i], null, true));
		}

		// if the parameters need to be updated, we need to inform all PARs that might be
		// affected that something has changed with its inputParams
		if (!list.equals(serviceDescriptor.inputParameters))
		{
			getServiceActivationBean().changeInputParameters(serviceDescriptor.name,
				serviceDescriptor.namespace, list);
			
			invalidated = _updateRelatedServices(serviceDescriptor);
		}
		
		// Then update called services
		Vector calledServices = functionalService.getCalledServices();
		ArrayList svcCallList = new ArrayList(calledServices.size());
		ServiceInfo serviceInfo;
		String[] args;
		Enumeration enum1 = calledServices.elements();
		while(enum1.hasMoreElements())
		{
			serviceInfo = (ServiceInfo)enum1.nextElement();
			args = serviceInfo.getParams();
			ArrayList params = new ArrayList(args.length);
			for (int j = 0; j < args.length; j++)
			{
				params.add(new ParameterDescriptor(args[j], null, true));
			}
			svcCallList.add(
				new ServiceCallDescriptor(
					-1, 
					serviceInfo.getName(),
					serviceInfo.getNameSpace(),
					MsgHandler.getString("61", "not important"),
					params,
					-1,
					true,
					true));
		}
		// account for name changes
		if (!serviceDescriptor.name.equals(functionalService.getName())
			&& !serviceDescriptor.namespace.equals(functionalService.getNameSpace()))
		{
			// INVALIDATED is reset to ENABLED because a successful redeploy makes the task
			// valid again. The cached status object is updated in place to match.
			if (serviceDescriptor.status.value == ServicesConstants.INVALIDATED)
			{
				getServiceActivationBean().changeServiceBasicData(serviceDescriptor.name,
					serviceDescriptor.namespace, functionalService.getName(), 
					functionalService.getNameSpace(), functionalService.getDescription(), 
					null, new Integer(ServicesConstants.ENABLED));
				serviceDescriptor.status.value = ServicesConstants.ENABLED;
			}
			else 
			{
				getServiceActivationBean().changeServiceBasicData(serviceDescriptor.name,
					serviceDescriptor.namespace, functionalService.getName(), 
					functionalService.getNameSpace(), functionalService.getDescription(), 
					null, null);
			}
		}
		else // name has not changed, 
		{
			if (serviceDescriptor.status.value == ServicesConstants.INVALIDATED)
			{
				getServiceActivationBean().changeServiceBasicData(serviceDescriptor.name,
					serviceDescriptor.namespace, null, null, 
					functionalService.getDescription(), null, new Integer(ServicesConstants.ENABLED));
				serviceDescriptor.status.value = ServicesConstants.ENABLED;
			}
			else 
			{
				getServiceActivationBean().changeServiceBasicData(serviceDescriptor.name,
					serviceDescriptor.namespace, null, null, 
					functionalService.getDescription(), null, null);
			}
		}

		// The called-service list is written only when it differs from the stored one, once the
		// status is back to 1: the bean leaves the calls of an invalidated task alone.
		if (!svcCallList.equals(serviceDescriptor.serviceCalls))
		{
			getServiceActivationBean().changeCallingServices(serviceDescriptor.name,
				serviceDescriptor.namespace, svcCallList);	
		}

		// Finally cache service descriptor that needs updating
		cacheUpdate(new ServiceDescriptor(serviceDescriptor.id, serviceDescriptor.name, 
			serviceDescriptor.namespace, functionalService.getDescription(), 0, list, svcCallList, 
			serviceDescriptor.status, -1));
			
		return invalidated;
	}
	
	
	/**
	 * Create a service.
	 * @param functionalService
	 * @exception Exception
	 */
	private void _createFunctionalService(FunctionalService functionalService) throws Exception
	{
		// First build input parameters
		String[] main = functionalService.getService().getParams();
		ArrayList list = new ArrayList(main.length);
		for (int i = 0; i < main.length; i ++)
		{
			list.add(new ParameterDescriptor(main[i], null, true));
		}
		
		// Then build called services
		Vector calledServices = functionalService.getCalledServices();
		ArrayList svcCallList = new ArrayList(calledServices.size());
		ServiceInfo serviceInfo;
		String[] args;

		Enumeration enum1 = calledServices.elements();
		while(enum1.hasMoreElements())
		{
			serviceInfo = (ServiceInfo)enum1.nextElement();
			args = serviceInfo.getParams();
			ArrayList params = new ArrayList(args.length);
			for (int j = 0; j < args.length; j++)
			{
				params.add(new ParameterDescriptor(args[j], null, true));
			}
			svcCallList.add(
				new ServiceCallDescriptor(
					-1, 
					serviceInfo.getName(),
					serviceInfo.getNameSpace(),
					MsgHandler.getString("61", "not important"),
					params,
					-1,
					true,
					true));
		}

		// Finally the service descriptor that needs creating
		ServiceDescriptor serviceDescriptor = new ServiceDescriptor(-1, functionalService.getName(),
			functionalService.getNameSpace(), functionalService.getDescription(), 0,
			list, svcCallList, true, -1);
		
		getServiceActivationBean().createService(serviceDescriptor);
		cacheAdd(serviceDescriptor);
	}


	/**
	 * Check that all parameters referenced in the called services are available
	 * in the functional service that is checked.  
	 * @param functionalService service to check
	 * @exception DeploymentException
	 */
	private void _checkParameterNames(FunctionalService functionalService) 
			throws DeploymentException
	{
		ServiceInfo serviceInfo = functionalService.getService();
		String[] mainArgs = serviceInfo.getParams();
		HashSet mainSet = new HashSet(mainArgs.length);
		for (int i=0;i<mainArgs.length;i++)
		{
			mainSet.add(mainArgs[i]);
		}
		

      Vector calledServices = functionalService.getCalledServices();
		for (int i=0; i<calledServices.size(); i++)
		{
			ServiceInfo called = (ServiceInfo)calledServices.elementAt(i);
			String[] calledArgs = called.getParams();
			for (int j = 0; j < calledArgs.length; j++)
			{
				String calledParameter = calledArgs[j];
				if (!mainSet.contains(calledParameter))
				{
					Object[] args = {called.toString(), calledParameter, serviceInfo};
					String message = MessageFormat.format(MsgHandler.getString("62",
						"Called task {0} requires parameter {1}, not included in task {2}"), args);
					throw new DeploymentException(message);
				}
			}
		}
	}

	/**
	 * Checks that the service does not call itself, directly or indirectly...
	 * @param functionalService service to check
	 * @exception DeploymentException
	 */
	private void _checkForRecursiveCall(FunctionalService functionalService) 
			throws DeploymentException
	{
		Vector calledServices = functionalService.getCalledServices();
		for (int i=0; i<calledServices.size(); i++)
		{
			ServiceInfo called = (ServiceInfo)calledServices.elementAt(i);
			if (_checkServiceAux(functionalService.getNameSpace(), functionalService.getName(), 
				called.getNameSpace(), called.getName()))
			{
				Object[] args = {functionalService.getNameSpace(), functionalService.getName()};
				String message = MessageFormat.format(MsgHandler.getString("63",
					"Task {0}.{1} cannot call itself."), args);
				throw new DeploymentException(message);
			}
		}
	}

	/**
	 * Check wether a service calls itself recursively.
	 * 
	 * @param nameSpace the namespace of the main call
	 * @param name the name of the main call
	 * @param calledNameSpace the namespace of the service referred to 
	 * @param calledName the name of the called service 
	 * 
	 * @return true if nameSpace.name is called by calledNameSpace.calledName
	 * 
	 * @throws DeploymentException if the called service is not in the cache
	 */
	private boolean _checkServiceAux(String nameSpace, String name,
		String calledNameSpace, String calledName) throws DeploymentException
	{
		// The search succeeds when a path of calls leads back to the service being deployed. The
		// start is the service's own called task and the walk goes through the cached descriptors
		// of each callee.
		if (calledNameSpace.equals(nameSpace) && calledName.equals(name))
		{
				return true;
		}
		else
		{
         // The lookup key format "namespace.name" must match the one used by setCacheServices and
         // cacheAdd. A callee missing from the cache is reported as a non-existent service instead
         // of being treated as a leaf.
         ServiceDescriptor s =
            hashCache.get(calledNameSpace + "." + calledName);
         if (s == null)
         {
				Object[] args = {nameSpace, name, calledNameSpace, calledName};
				String message = MessageFormat.format(MsgHandler.getString("67",
					"Task {0}.{1} uses a non-existant service: {2}.{3}"), args);
				throw new DeploymentException(message);
         }
         List l = s.serviceCalls;
         if (l != null)
			{
            Iterator itr = l.iterator();
            while(itr.hasNext())
				{
               String newCalledNameSpace, newCalledName;
					Object o = itr.next();
                // Entries in serviceCalls are read as either ServiceDescriptor or
                // ServiceCallDescriptor. Any other type fails the cast.
                if (o instanceof ServiceDescriptor)
                {
                    ServiceDescriptor sd = (ServiceDescriptor)o;
                    newCalledNameSpace = sd.namespace;
                    newCalledName = sd.name;
                }
                else
                {
                    ServiceCallDescriptor scd = (ServiceCallDescriptor)o;
                    newCalledNameSpace = scd.namespace;
                    newCalledName = scd.name;
                }
                if (_checkServiceAux(nameSpace, name, newCalledNameSpace, newCalledName))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * For each calledService the number of parameters is compared with the database version.
	 * @param functionalService service to check
	 * @exception DeploymentException
	 */
	private void _checkParameterNumbers(FunctionalService functionalService) 
			throws DeploymentException
	{
      Vector calledServices = functionalService.getCalledServices();
		for (int i=0; i<calledServices.size(); i++)
		{
			ServiceInfo called = (ServiceInfo)calledServices.elementAt(i);
			ServiceDescriptor serviceDescription;
         try
			{
				serviceDescription=
               sa.fetchServiceByName(called.getName(), called.getNameSpace());
         }
			catch (Exception e)
			{
				Object[] args = {functionalService.getNameSpace(), functionalService.getName(), 
									called.getNameSpace(), called.getName()};
				String message = MessageFormat.format(MsgHandler.getString("64",
					"Task {0}.{1} is calling {2}.{3} that is not in the database"), args);
				throw new DeploymentException(message);
			}
			String[] calledArgs = called.getParams();
			if ((serviceDescription.inputParameters == null) || (calledArgs == null))
			{
				Object[] args = {functionalService.getNameSpace(), functionalService.getName(), 
									called.getNameSpace(), called.getName()};
				String message = MessageFormat.format(MsgHandler.getString("65",
					"Task {0}.{1} or {2}.{3} have 0 parameters (?)"), args);
				throw new DeploymentException(message);
			}
			// Only the parameter count is compared with the database version, not the parameter
			// names.
			if (serviceDescription.inputParameters.size() != calledArgs.length)
			{
				Object[] args = {functionalService.getNameSpace(), functionalService.getName(), 
									called.getNameSpace(), called.getName()};
				String message = MessageFormat.format(MsgHandler.getString("66",
					"Task {0}.{1} does not have the right number of parameters to call {2}.{3}"), args);
				throw new DeploymentException(message);
			}
		}
	}

	/**
	 * Perform checks on the Compound Task to be deplyed.
	 *
	 * @param functionalService 
	 * @exception DeploymentException
	 */
	private void _checkService(FunctionalService functionalService) throws 
		ServiceManagerException, DeploymentException
	{
      // The recursion check reads hashCache, so the cache is loaded before any check runs.
      if (getCacheServices() == null)
      {
         listServices();
      }

		_checkForRecursiveCall(functionalService);
		_checkParameterNumbers(functionalService);
	}

	/*
	 * Cache methods
	 */

   private synchronized void _initCacheServices() throws Exception
   {
      if (getCacheServices() == null)
      {
         LinkedList cacheServices = (LinkedList)getServiceActivationBean().fetchAllServices();
         setCacheServices(cacheServices);
      }
   }

   /**
    * This rebuilds the key map from scratch on every call. If two descriptors share a
    * "namespace.name" key, the later one wins.
    */
   private synchronized void setCacheServices(LinkedList l)
   {
      cacheServices = l;
      hashCache = new HashMap();
      Iterator itr = l.iterator();
      while (itr.hasNext())
      {
         ServiceDescriptor sd = (ServiceDescriptor)itr.next();
         hashCache.put(sd.namespace + "." + sd.name, sd);
      }
   }

   /**
    * This returns a snapshot array, so callers iterating it are not affected by later cache
    * changes.
    */
   private ServiceDescriptor[] getCacheServicesArray()
   {
      if (cacheServices == null)
         return null;
      synchronized(cacheServices)
      {
         return cacheServices.toArray(new ServiceDescriptor[0]);
      }
   }

   private List getCacheServices()
   {
      if (cacheServices == null) return null;
      synchronized(cacheServices)
      {
         return cacheServices;
      }
   }


   //--------------Fault Tolerance of Cache Management----------------------------
   private void cacheDelete(String namespace, String name) throws Exception{
      ServiceDescriptor sd=null;
      synchronized(cacheServices){
         for(int i=0;i<cacheServices.size();i++){
            sd=cacheServices.get(i);
            if(sd.namespace.equals(namespace) && sd.name.equals(name)){
               cacheServices.remove(i);
               break;
            }
         }
         hashCache.remove(namespace+"."+name);
      }
   }

   private void cacheEnable(String namespace, String name, boolean enable) throws Exception{
      synchronized(cacheServices){
         ServiceDescriptor sd=null;
         for(int i=0;i<cacheServices.size();i++){
            sd=cacheServices.get(i);
            if(sd.namespace.equals(namespace) && sd.name.equals(name)){
               // When no cached entry matches, nothing changes.
               sd.status.value= enable ? ServicesConstants.ENABLED:ServicesConstants.DISABLED;
               break;
            }
         }
      }
   }

   /**
    * Callers add a descriptor only after the matching database write, so a failed write leaves the
    * cache unchanged.
    */
   private void cacheAdd(ServiceDescriptor sd) throws Exception{
      synchronized(cacheServices){
         cacheServices.add(sd);
         hashCache.put(sd.namespace+"."+sd.name,sd);
      }
   }

   /**
    * The matching list entry is replaced in place. When no entry matches, nothing is added.
    */
   private void cacheUpdate(ServiceDescriptor serviceDescriptor) throws Exception{
      synchronized(cacheServices){
         ServiceDescriptor sd=null;
         for(int i=0;i<cacheServices.size();i++){
            sd=cacheServices.get(i);
            if(sd.namespace.equals(serviceDescriptor.namespace) && sd.name.equals(serviceDescriptor.name)){
               // Entries are matched on namespace and name, so the replacement must carry the same
               // key as the entry it replaces.
               cacheServices.set(i,serviceDescriptor);
               hashCache.put(serviceDescriptor.namespace+"."+serviceDescriptor.name,serviceDescriptor);
               break;
            }
         }
      }
   }
   // ---------------------------------------------------

	
	/**
	 * Updates all services that use a given service.
	 * @param serviceDescriptor
	 * @return an array of all the invalidated services' names as a result of the update
	 */
	private String[] _updateRelatedServices(ServiceDescriptor serviceDescriptor) 
		throws ServiceManagerException
	{
		return _updateRelatedServices(serviceDescriptor.name, serviceDescriptor.namespace);
	}
	
	/**
	 * Invalidates all the services that call the given service, directly or indirectly.
	 * @param name
	 * @param namespace
	 * @return an array of all the invalidated services' names as a result of the update
	 */
	private String[] _updateRelatedServices(String name, String namespace)
			throws ServiceManagerException
	{
		ServiceDescriptor desc;
		List invalidated = new Vector();
		try
		{
         Collection col = getCacheServices();
         if (col == null)
         {
            // With no cache loaded this returns null rather than an empty array. Callers that
            // merge results rely on _concatAndMerge accepting null.
            return null;
         }
         for(Iterator it = col.iterator(); it.hasNext();)
         {
            desc = (ServiceDescriptor)it.next();
            if (desc.serviceCalls == null || desc.serviceCalls.isEmpty())
               continue;

            for(Iterator it2 = desc.serviceCalls.iterator(); it2.hasNext();)
            {
               ServiceCallDescriptor sc = (ServiceCallDescriptor)it2.next();

               if (sc.name.equals(name) && sc.namespace.equals(namespace))  
               {
                  log.enqueue(2, 0, SERVICE_REPOSITORY, -1, null, 
						MessageFormat.format(MsgHandler.getString("207",
						"Invalidating task {0}.{1} due to changes in the task {2}.{3}"),
						new Object[]{desc.namespace, desc.name, namespace, name}));	
						
						// A caller reached twice, through different called services or recursion
						// paths, is invalidated and reported only once. Names are built as
						// "namespace.name", for example "GLOBAL.report".
						if (!invalidated.contains(desc.namespace + "." + desc.name))
                  {
							invalidateService(desc);
                     invalidated.add(desc.namespace + "." + desc.name);
                  }
						// add to list all services that might've been
						// invalidated as a result of changes in the
						// service we just invalidated
						String[] save = _updateRelatedServices(desc.name, desc.namespace);	
						for (int i = 0; i < save.length; i++)
						{
							if (!invalidated.contains(save[i]))
								invalidated.add(save[i]);
						}
                  break;
               }
            }
         }
      }
      catch (Exception e)
      {
         Object[] args = {e};
			String message = MessageFormat.format(MsgHandler.getString("68", "Error updating related tasks: {0}"),
				args);
			log.enqueue(0, 0, SERVICE_REPOSITORY, -1, null, message);		
			throw new ServiceManagerException(message);
      }
		// create a real array with the names of the invalidated services
      return (String[])invalidated.toArray(NULL_INVALIDATED_ARRAY);
   }

   /**
    * This methods invalidates a Functional Service cause we know it is
    * wrong.
    * @param desc the ServiceDescriptor that needs to be invalidated with all its contents
    */
	public void invalidateService(ServiceDescriptor desc) throws ServiceManagerException
	{
		log.enqueue(2, 0, SERVICE_REPOSITORY, -1, null, 
			MessageFormat.format(MsgHandler.getString("208", "invalidating task {0}.{1}"),
			new Object[]{desc.namespace, desc.name}));	

		try
		{
			// The database is updated before the in-memory status, so a failed update leaves the
			// cache unchanged. The descriptor passed in is modified directly.
			getServiceActivationBean().changeServiceBasicData(desc.name, desc.namespace, 
				null, null, null, null, new Integer(ServicesConstants.INVALIDATED));
			desc.status.value = ServicesConstants.INVALIDATED;
			cacheUpdate(desc);
		}
		catch (RemoteException e)
		{
			Object[] args = {desc.namespace, desc.name, e};
			String message = MessageFormat.format(MsgHandler.getString("69",
				"Error invalidating task {0}.{1}: {2}"), args);
			log.enqueue(0, 0, SERVICE_REPOSITORY, -1, null, message);		
			throw new ServiceManagerException(message);
		}
		catch (Exception e)
		{
			Object[] args = {desc.namespace, desc.name, e};
			String message = MessageFormat.format(MsgHandler.getString("69",
				"Error invalidating task {0}.{1}: {2}"), args);
			log.enqueue(0, 0, SERVICE_REPOSITORY, -1, null, message);		
			throw new ServiceManagerException(message);
		}
	}
	
	/**
	 * Concatenate two arrays, eliminating duplicates
	 * @param one
	 * @param two
	 * @return the merged array
	 */
	private String[] _concatAndMerge(String[] one, String[] two)
	{
		// A null array means "nothing invalidated", so the other array is returned as is.
		if (one == null) return two;
		if (two == null) return one;

		// Duplicate names collapse to one entry, and the order is not kept. For example,
		// {"A.x","B.y"} merged with {"B.y","C.z"} yields three names in HashMap order.
		Map map = new HashMap(one.length + two.length);
		for (int i = 0; i < one.length; i ++)
		{
			if (!map.containsKey(one[i])) 
				map.put(one[i], one[i]);
		}

		for (int i = 0; i < two.length; i ++)
		{
			if (!map.containsKey(two[i]))
				map.put(two[i], two[i]);
		}
		return (String[])map.values().toArray(NULL_INVALIDATED_ARRAY);
	}

	/**
	 * This is a shared zero-length array. It serves as the "nothing invalidated" value and as the
	 * type template for toArray, which allocates a new array whenever there are elements.
	 */
	private static final String[] NULL_INVALIDATED_ARRAY = new String[0];

}
