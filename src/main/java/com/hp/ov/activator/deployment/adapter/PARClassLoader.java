package com.hp.ov.activator.deployment.adapter;

import com.hp.ov.activator.depengNLS.MsgHandler;
import com.hp.ov.activator.log.Logger;
import com.hp.ov.activator.resmgr.kernel.RMServer;
import com.hp.ov.activator.resmgr.par.PluginException;
import com.hp.ov.activator.servicebuilder.model.PAR;
import com.hp.ov.activator.servicebuilder.model.PARComponent;
import com.hp.ov.activator.servicebuilder.model.PARFile;
import com.hp.ov.activator.servicebuilder.model.Project;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.jboss.modules.Module;

/**
 * A Classloader for Plug-in Archives.
 * <p>
 * This class loads classes and resources from a Plug-in Archive.
 * <p>
 * Classes not found in the par file are loaded through the thread context class loader.
 * <p>
 * 
 */
public class PARClassLoader extends ClassLoader
{

	/**
	 * cached classes internally
	 */
	private ConcurrentHashMap classes = new ConcurrentHashMap();

	/**
	 * cached resources internally
	 */
	private ConcurrentHashMap resources = new ConcurrentHashMap();

	/**
	 * cached lib resources internally
	 */
	private ConcurrentHashMap resourcesInLib = new ConcurrentHashMap();

    /**
     * replacement character for the package separator in the class name. 
     */
    private char classNameReplacementChar;
	
	/**
	 * The /lib directory of the PAR file translated to a map entry,
	 * the key is the parentry name and the value is an array of
	 * symbolic names ( entries in the /lib directory )
	 */
	private HashMap<String,ArrayList<String>> parEntries = null;

    /**
     * The jar files contained in the /lib of the par
     * file translated to a map entry,
     * the key is the parentryname + symbolic name ( pareentrylib#ownentryinit) 
     * and the ownentryinit is the name of self entry
	 */
    private ConcurrentHashMap<String,String> fromParEntryToName = new ConcurrentHashMap<String,String>();

	/**
	 * The PAR file that this class loader can laod
	 */
	private File urlPar; 

	/**
	 * PAR handled by this ClassLoader
	 */
	private PAR par;

	/**
	 * the par time stamp of the par information handled by this ClassLoader
	 */
	private long parTimeStampUponCreation;
	
	/**
	 * ClassLoader logger 
	 */
	private Logger logger;
		
	private ClassLoader contextClassLoader = null;

	public PARClassLoader( File _par )
	{
		// No PAR information is given, so getPARName falls back to the file name and the PAR-model
		// lookups are unavailable.
		this( _par, null );
		logger = RMServer.getLogger();
		// The context class loader is captured once, at construction; later changes to the
		// thread's context loader do not affect which loader serves fallback classes.
		contextClassLoader = Thread.currentThread().getContextClassLoader();
		logDebug("new PARClassLoader created. File:"+_par);
	}

	public PARClassLoader( File _par, PAR _parInfo )
	{
		urlPar = _par;
		par = _parInfo;
		// File.lastModified returns 0 when the file does not exist, so the timestamp is 0 in that
		// case.
		parTimeStampUponCreation = _par.lastModified();
		logger = RMServer.getLogger();
		contextClassLoader = Thread.currentThread().getContextClassLoader();
		logDebug("new PARClassLoader created. File:"+_par+" par:"+getPARName());
	}

	public PARClassLoader( PAR _parInfo )
	{
		// No file is given; every archive read goes through par.getPluginData().
		par = _parInfo;
		parTimeStampUponCreation = _parInfo.getLastModifiedTime();
		logger = RMServer.getLogger();
		contextClassLoader = Thread.currentThread().getContextClassLoader();
		logDebug("new PARClassLoader created. File:"+urlPar+" par:"+getPARName());
	}

	/**
	 * returns the timestamp of the par information handled by this ClassLoader.
	 * During the creation of this ClassLoader the last modification time was
	 * stored.
	 * 
	 * @return the par information timestamp (milliseconds since 
	 * 		   January 1, 1970) at creation moment
	 */
	public long getParTimeStampUponCreation()
	{
		return parTimeStampUponCreation;
	}
	
	
    /**
     * Tries to find a class in a PAR file. Delegates to loadClass.
     *
     * @param className the name of the class
     * @return the resulting Class object
     * @exception java.lang.ClassNotFoundException if the class could not be found
     */
	public Class findClass( String className ) throws ClassNotFoundException
	{
		// loadClass never calls findClass, so delegating in this direction does not recurse.
		return loadClass( className );
	}
	
	public Class loadClass( String className ) throws ClassNotFoundException
	{
		// Classes loaded through this entry point are always resolved.
		return loadClass( className, true );
	}
	
    /**
     * Loads the class with the specified binary name. This method searches for 
     * classes in the following order:
     * <ol>
     * <li>The class is found in the PAR cache: the class is returned</li> 
     * <li>The class is found in the PAR file: the class is defined in memory 
     *  and stored in the PAR cache</li> 
     * <li>If the class is not found in the PAR file, the ResMgr CLasspath is
     *  looked for the class.</li>
     * <li>If everything fails a ClassNotFoundException is thrown</li>
     * </ol>
     * 
     * This method has been enclosed in synchronized to achieve thread-safety.
     *
     * @param className the binary name of the class
     * @param resolve whether a class defined from the PAR file is resolved
     */
	public synchronized Class loadClass( String className, boolean resolve )	throws ClassNotFoundException
	{	
		logDebug("Trying to load class '"+ className +"' from PAR file '"+getPARName()+"'");
		
		// Classes defined here are cached before returning because defineClass throws LinkageError
		// when the same name is defined twice by one loader; this check must stay ahead of
		// loadClassBytes. Classes served by the fallback loader are not cached here.
		Class clazz = (Class) classes.get(className);
		if (clazz != null)
		{
			logDebug("Class '"+ className +"' found in internal class cache!");
			return clazz;
		}
		
		// The PAR is searched before the fallback loader and super.loadClass is never called, so a
		// class packaged in the PAR shadows one of the same name on the server classpath.
		byte[] classBytes = loadClassBytes( className );
		
		if (classBytes != null) // Class found in the PAR file
		{
			clazz = defineClass(className, classBytes, 0, classBytes.length);
			if (clazz == null)
			{
				logError("Class '"+ className +"' found in the '"+getPARName()+"' PAR file has incorrect class format!");
				throw new ClassFormatError();
			}
			
			if (resolve)
			{
				resolveClass(clazz);
			}
			classes.put(className, clazz);

            int pos = className.lastIndexOf('.');
            if (pos != -1)
            {
                String packageName = className.substring(0, pos);

                // definePackage throws IllegalArgumentException for a package this loader already
                // defined, so it is only called when getPackage finds none. A class in the default
                // package (no dot) gets no package.
                if (getPackage(packageName) == null) {
                    definePackage(packageName, null, null, null, null, null, null, null);
                }
            }
            
			logDebug("Class '"+ className +"' found in the PAR file '"+getPARName()+"' . The class has been saved in the cache!");
			return clazz;
		}
		else
		{
			try
			{
				// Classes from the fallback loader are returned as defined by that loader and are
				// not stored in the class cache. The original exception is replaced by one
				// carrying only the class name.
				clazz = contextClassLoader.loadClass( className );
				logDebug("Class '"+ className +"' found in Resmgr Classpath!");
			    return clazz;
			}
			catch (ClassNotFoundException e)
			{
				// The class was not found at all, so throw the Exception !
				logInfo("Could not find '"+ className +"' in either the cache, the '"+getPARName()+"' PAR file or the Resmgr classpath!");
				throw new ClassNotFoundException(className);
			}
		}
	}

    /** 
     * Set the character replacing the dot (the package separator) in class names,
     * used instead of the forward slash.
     * 
     * @param replacementChar character replacing the dot.
     */
    public void setClassNameReplacementChar(char replacementChar)
    {
        this.classNameReplacementChar = replacementChar;
    }
	
    protected String formatClassName(String name, boolean handleExt)
    {
    	logDebug2("Formating class name '"+name+"'");
    	// A zero char, the default, means the package separator becomes '/'. With '_' set,
    	// "com.acme.Main" becomes "com_acme_Main.class" when handleExt is true.
    	if (classNameReplacementChar == 0)
        {
        	String formattedName = name.replace( '.', '/' ) + (handleExt ? ".class" : "");
        	logDebug2("Formated class name = '"+formattedName+"'");
        	return formattedName;
        }
        else
        {
        	String formattedName = name.replace( '.', classNameReplacementChar ) + (handleExt ? ".class" : "");
        	logDebug2("Formated class name = '"+formattedName+"'");
        	return formattedName;
        }
    }

    
    /**
     * The method checks if a file is present in the PAR.
     * 
     * @return An array of strings containing the entries names in the PAR file
     * 		   associated with this ClassLoader which matches the supplied filename.
     * 		   If no match is found, null is returned.
     * 
     * @exception Exception a misc Exception for error conditions. 
     */
    private synchronized String[] checkIfFileIsInPar( String fileName ) throws Exception
    {
    	InputStream bufin = null;
    	logDebug("checkIfFileIsInPar: "+fileName);
    	
        //
        // Do we need to create the file lookup table for the Plugin Archive?
        //
        if (parEntries == null)
        {
            // The tables are built once, on the first lookup, by streaming the whole archive;
            // every later call only reads the maps. A failed read leaves no table, so the next
            // lookup reads the archive again.
            logDebug("Building entry list for PAR file '"+getPARName()+"'");
            
            parEntries = new HashMap();

            try
            {
                if (urlPar != null)
                {
                    bufin = new BufferedInputStream( new FileInputStream( urlPar ) );
                }
                else
                {
                    bufin = new BufferedInputStream( new ByteArrayInputStream( par.getPluginData() ) );
                }
                
                JarInputStream jar = new JarInputStream( bufin );
                JarEntry jarEntry = null;

                // Check PAR Entries
                while ((jarEntry = jar.getNextJarEntry()) != null)
                {
                    // Files ?
                    if (jarEntry.getName().startsWith( Project.FILES ))
                    {
                    	// files and classes entries replace any list already stored under the same
                    	// key, while lib entries append to it, so the archive order decides which
                    	// location survives a name clash.
                    	ArrayList list = new ArrayList();
                    	list.add( jarEntry.getName() ); 
                        // Key is the entry name without the prefix and its slash, value is the
                        // full entry name. For example Project.CLASSES + "/com/acme/Main.class" is
                        // stored under "com/acme/Main.class", which is what formatClassName
                        // produces for "com.acme.Main".
                        parEntries.put( jarEntry.getName().substring( (Project.FILES + "/").length() ), list );
                        fromParEntryToName.put(jarEntry.getName(),jarEntry.getName().substring( (Project.FILES + "/").length() ));
                    }
                    
                    // Classes ?
                    if (jarEntry.getName().startsWith( Project.CLASSES ))
                    {
                    	ArrayList list = new ArrayList();
                    	list.add(jarEntry.getName());
                        parEntries.put( jarEntry.getName().substring( (Project.CLASSES + "/").length() ), list );
                    	fromParEntryToName.put( jarEntry.getName(), jarEntry.getName().substring( (Project.CLASSES + "/").length() ));
                    }
                    
                    // LIB ?
                    if (jarEntry.getName().startsWith( Project.LIB ))
                    {
                    	// The outer stream is positioned at the data of the current entry, so
                    	// wrapping it reads that entry as a nested jar. It is not closed, because
                    	// closing a JarInputStream closes the stream beneath it and would end the
                    	// outer scan.
                    	JarInputStream libJar = new JarInputStream( jar );
                        JarEntry libJaEntry = null;
                        while ((libJaEntry = libJar.getNextJarEntry()) != null)
                        {
                            // A name found in several lib jars keeps every jar entry name, in
                            // archive order; the first one is the location that loadClassBytes and
                            // findResources use first.
                            ArrayList list = (ArrayList) parEntries.get(libJaEntry.getName());
                            if (list == null)
                                list = new ArrayList();
                            list.add( jarEntry.getName() );
                            parEntries.put(libJaEntry.getName(),list);
                        	// Nested entries are keyed as "<lib jar entry>#<inner entry>", the
                        	// form that loadParEntryInLib splits on the first '#'.
                        	fromParEntryToName.put(jarEntry.getName()+"#"+libJaEntry.getName(),libJaEntry.getName());
                        }
                    }
                }
                
                logDebug2("Entry list for PAR file '"+getPARName()+"' build succesfully: "+parEntries.size()+
                			" entries found!");
            }
            catch (Exception e)
            {
                parEntries = null;
                e.printStackTrace();
                logError(MessageFormat.format( MsgHandler.getString( "158",
                		"PARClassLoader: Error creating file cache for PAR file {0} : {1}" ), new Object[] { getPARName(), e } ));
                throw e;
            }
            finally
            {
                try { if (bufin != null) bufin.close(); } catch (Exception e) {/*ignore*/}
            }
        }

    	// Returns null for an unknown name, never an empty array.
    	ArrayList fp = (ArrayList) parEntries.get(fileName);
    	if (fp == null) return null;
    	return (String[]) fp.toArray( new String[0] );
    }

    
    /**
     * Make the array of bytes that it would read it from the .class file inside the PAR file.
     * The class is returned if found within the PAR file, otherwise null is returned.
     * If found the class file is subsequently read from the Plugin Archive.
     * 
     * A replacement character is needed for "." in the full qualified class name with the
     * one depending on the platform (the PAR entry name).
     * 
     * @param cname Class name to load, for example, "com.acme.Main", this name
     *      must be a fully qualified name
     * @return The array of bytes of the class file
     */
    protected byte[] loadClassBytes(String cname)
    {
    	// The name is turned into an entry path first, because all tables are keyed by entry path,
    	// not by class name.
    	cname = formatClassName( cname, true );

    	// Check if this class is in this PAR file
        InputStream bufin = null;
        String[] symName = null;
        
        try
        {
            symName = checkIfFileIsInPar( cname );
        }
        catch (Exception f)
        {
            // Every failure yields null so that loadClass falls back to the context class loader
            // instead of failing.
            return null;  // Not in Plugin Archive. Load from bootstrap.
        }
        
        if (symName == null)
        {
        	logDebug2("Class '"+cname+"' not present in PAR file '"+
        			getPARName()+"', looking in bootstrap!");
        	return null;   // Not in Plugin Archive. Load from bootstrap.
        }
        
    	logDebug2("Class '"+cname+"' is found in '"+symName[0]+"', loading file!");
    	
        // The class was located in PAR file, so let's make the byte array !
        try
        {
            if (urlPar != null)
            {
                bufin = new BufferedInputStream( new FileInputStream( urlPar ) );
            }
            else
            {
                bufin = new BufferedInputStream( new ByteArrayInputStream( par.getPluginData() ) );
            }
            
            int read = -1;
            
            JarInputStream jar = new JarInputStream( bufin );
            JarEntry jarEntry = null;
            
            while ((jarEntry = jar.getNextJarEntry()) != null)
            {
            	// Only the first recorded location is read, so when a class exists in several lib
            	// jars the first one in archive order wins.
            	if (!jarEntry.getName().startsWith( symName[0] )) continue;
            	
                // A class is read directly only from the classes directory; otherwise it has to be
                // inside one of the lib jars.
                if (jarEntry.getName().equals(Project.CLASSES + "/"+cname))
                {
                    ByteArrayOutputStream bufout =  new ByteArrayOutputStream( 8192 );
                    byte[] buffer = new byte[4096];

                    // JarInputStream.read returns -1 at the end of the current entry, so this
                    // copies exactly one entry.
                    while ((read = jar.read( buffer)) > 0)
                    {
                        bufout.write( buffer, 0, read );
                    }
                    
                    logDebug2("Loaded class '"+cname+"' from the '"+getPARName()+"/"+
                    		Project.CLASSES+"' directory!");
                    				
                    return bufout.toByteArray();
                }
                else if (jarEntry.getName().startsWith( Project.LIB ))
                {
                    JarInputStream libJar = new JarInputStream( jar );
                    JarEntry libJaEntry = null;
                    
                    while ((libJaEntry = libJar.getNextJarEntry()) != null)
                    {
                        // Inner lib entries are compared by their full path inside the nested jar,
                        // with no prefix to strip.
                        if (libJaEntry.getName().equals(cname))
                        {
                        	ByteArrayOutputStream bufout = new ByteArrayOutputStream( 8192 );
                            byte[] buffer = new byte[4096];
                            
                            while ((read = libJar.read( buffer)) > 0)
                            {
                                bufout.write( buffer, 0, read );
                            }

                            logDebug2("Loaded class '"+cname+"' from '"+getPARName()+"/"+jarEntry.getName()+"'");
                            return bufout.toByteArray();                            
                        }
                    }
                }                
            }
            
            // Class not loaded !
            logDebug2("Class '"+cname+"' NOT loaded, it could not be found in either '"+
            	getPARName()+"/classes' or '"+getPARName()+"/lib'");
            return null;
        }
        catch (Exception e) // Loading failed
        {     
            e.printStackTrace();
            logError(MessageFormat.format( MsgHandler.getString( "159",
            		"PARClassLoader: error loading class {0}: {1}" ), new Object[] { cname, e } ));
            return null;
        }
        finally
        {
            try { if (bufin != null) bufin.close(); } catch (Exception e) {/*ignore*/}
        }
    }

    /**
     * Load a PAR_ENTRY that is kept in the /lib directory and it is also a jar file
     * 
     * @param _symbolicName The symbolic name we want to load from PAR file.
     *  
     * @return The array of bytes of the PAR Entry ( jar file in /lib ), returns null 
     * 			if the symbolicName parameter was incorrectly specified or if we cannot 
     * 			find this symbolic name
	 * 
     */
    private byte[] loadParEntryInLib(String _symbolicName)
    {
    	logDebug2("Trying to find file '"+_symbolicName+"' in PAR file '"+getPARName()+"'");

    	// Check if this symbolic name is in this PAR file in /lib directory
        InputStream bufin = null;
        String symName = null;
        
        try
        {
        	// fromParEntryToName is filled only by checkIfFileIsInPar, so before that has run
        	// every name is reported as not found here. ConcurrentHashMap.get throws
        	// NullPointerException on a null key, which this catch turns into a null result.
        	symName = fromParEntryToName.get(_symbolicName);
        	logDebug2("symname is "+symName);
        }
        catch (Exception f)
        {
            return null;  // Not in Plugin Archive. Load from bootstrap.
        }
        
        if (symName == null)
        {
        	logDebug2("File '"+_symbolicName+"' not present in PAR file '"+
        			getPARName()+"', looking in bootstrap!");
        	return null;   // not in Plugin Archive. Load from bootstrap.
        }
        
    	logDebug2("File '"+_symbolicName+"' is found in '"+symName+"', loading file!");
    	
    	// Nested entries are cached under the full "<lib jar>#<inner>" key.
    	byte[] libBytes = (byte[])resourcesInLib.get(_symbolicName);
        
        if (libBytes != null)
        {
        	logDebug("Resource '"+_symbolicName+"' found in internal resource lib cache!");
            return libBytes;
        }
        
        // The file was located in PAR file, so let's make the byte array !
        try
        {
            if (urlPar != null)
            {
                bufin = new BufferedInputStream( new FileInputStream( urlPar ) );
            }
            else
            {
                bufin = new BufferedInputStream( new ByteArrayInputStream( par.getPluginData() ) );
            }
            
            int read = -1;
            
            JarInputStream jar = new JarInputStream( bufin );
            JarEntry jarEntry = null;
            // The part before the first '#' is the lib jar entry; the part after it is the inner
            // name, already held in symName.
            String symLibName = _symbolicName.substring(0,_symbolicName.indexOf('#'));  
            
            while ((jarEntry = jar.getNextJarEntry()) != null)
            {
                if (jarEntry.getName().equals(symLibName))
                {
                	JarInputStream libJar = new JarInputStream( jar );
                    JarEntry libJaEntry = null;
                    
                    while ((libJaEntry = libJar.getNextJarEntry()) != null)
                    {
                        if (libJaEntry.getName().equals(symName))
                        {
                        	ByteArrayOutputStream bufout = new ByteArrayOutputStream( 8192 );
                            byte[] buffer = new byte[4096];
                            
                            while ((read = libJar.read( buffer)) > 0)
                            {
                                bufout.write( buffer, 0, read );
                            }

                            logDebug2("Loaded file '"+_symbolicName+"' from '"+getPARName()+"/"+jarEntry.getName()+"'");
                            libBytes = bufout.toByteArray();
                            // Cached so later requests for the same nested entry skip reopening
                            // the archive.
                            resourcesInLib.put(_symbolicName,libBytes);
                            return libBytes;                            
                        }
                    }
                }                
            }
            
            // File not loaded !
            logDebug2("File '"+_symbolicName+"' NOT loaded, it could not be found in '"+
            		getPARName()+"/lib'");
            return null;
        }
        catch (Exception e) // Loading failed
        {     
            e.printStackTrace();
            logError(MessageFormat.format( MsgHandler.getString( "160",
            		"PARClassLoader: error loading file {0}: {1}" ), new Object[] { _symbolicName, e } ));
            return null;
        }
        finally
        {
            try { if (bufin != null) bufin.close(); } catch (Exception e) {/*ignore*/}
        }
    }

    /**
     * Get the bytes of a resource contained within a plug-in archive.
     * 
     * @param filename The name of the resource to be collected.
     * 
     * @return The resource as a byte[], if the resource is found returns the array of bytes
     * 			or throw new PluginException if it it is not found
	 * 
     */
    public byte[] getPARResource( String filename ) throws PluginException
    {
    	return getPARResource( filename, true );
    }
    
    /**
     * Get the bytes of a resource contained within a plug-in archive.
     * 
     * @param filename The name of the resource to be collected.
     * @param doNameLookup whether the name is resolved through the file list of the PAR,
     * 			otherwise it is used as the PAR entry name directly.
     */
    public byte[] getPARResource( String filename, boolean doNameLookup ) throws PluginException
    {
        // Without PAR information only a raw entry name can be used; the name lookup needs the PAR
        // file list.
        if (par == null && doNameLookup)
		{
			Object[] parameters = { filename };
			String msg = MsgHandler.getString( "22",
					"Unexpected error accessing resource {0}: plug-in Archive information not set." );
			msg = MessageFormat.format( msg, parameters );
			throw new PluginException( msg );
		}

        // Surrounding blanks are dropped before matching, so " a.txt" and "a.txt" name the same
        // resource.
        filename = filename.trim();
        
        String resolvedFileName = null;
       
        if (doNameLookup)
        {
			PARComponent files = par.getPARFiles();
			boolean found = false;
			PARFile res = null;
			
			for (int i = 0; i < files.getSize(); i++)
			{
				res = (PARFile)files.get( i );
				
				// Matches the logical file name, not the in-PAR path; the first match wins.
				if (res.getName().equals( filename ))
				{
					found = true;
					break;
				}
			}
			
			if (!found)
			{
				Object[] parameters = { filename };
				String msg = MsgHandler.getString( "23", "Resource {0} not found" );
                msg = MessageFormat.format( msg, parameters );
                throw new PluginException( msg );
			}
			
			try
			{
				// A name listed in the PAR model but absent from the archive gives a null array
				// here; the resulting NullPointerException is reported as "not found".
				resolvedFileName = checkIfFileIsInPar( res.getInPARFile().toString() )[0];
			}
			catch (Exception e)
			{
				Object[] parameters = { filename };
				String msg = MsgHandler.getString( "23", "Resource {0} not found" );
                msg = MessageFormat.format( msg, parameters );
                throw new PluginException( msg );
			}
        }
        else
        {
        	resolvedFileName = filename;
        }

        // Direct entries are cached in resources and nested lib entries in resourcesInLib, both
        // keyed by the resolved entry name; both are checked before the archive is opened again.
        byte[] resource = (byte[]) resources.get(resolvedFileName);
        
        if (resource != null)
        {
        	logDebug("Resource '"+resolvedFileName+"' found in internal resource cache!");
            return resource;
        }
        
        String symName = null;
        
        try
        {
        	// builds the entry tables when no lookup has yet
        	checkIfFileIsInPar( resolvedFileName );
        	symName = fromParEntryToName.get(resolvedFileName);
        }
        catch (Exception f)
        {
            return null;  // Not in Plugin Archive, Load from bootstrap.
        }
        
        if (symName == null)
        {
        	logDebug2("File '"+filename+"' not present in PAR file '"+
        			getPARName()+"', looking in bootstrap now!");
        	Object[] parameters = { filename };
            String msg = MsgHandler.getString( "23", "Resource {0} not found" );
            msg = MessageFormat.format( msg, parameters );
            throw new PluginException( msg );
        }
        
        // Seems to exist in PAR Archive
        
    	logDebug2("File '"+symName+"' is found in '"+resolvedFileName+"', loading file!");

        // Is PAR Entry in lib directory ?
        byte[] libEntry = (byte[])resourcesInLib.get(resolvedFileName);
        
        if (libEntry != null)
        {
        	logDebug("Resource '"+resolvedFileName+"' found in internal resource lib cache now!");
            return libEntry;
        }
        
        // Is not in cache, load now
        InputStream bufin = null;
        
        try
        {
            if (urlPar != null)
            {
                bufin = new BufferedInputStream( new FileInputStream( urlPar ) );
            }
            else 
            {
                bufin = new BufferedInputStream( new ByteArrayInputStream( par.getPluginData() ) );
            }
            
            int read = -1;
            
            JarInputStream jar = new JarInputStream( bufin );
            JarEntry jarEntry = null;
            
            while ((jarEntry = jar.getNextJarEntry()) != null)
            {
                // An exact match on the full entry name is required; a prefix or directory match
                // is not enough.
                if (jarEntry.getName().equals( resolvedFileName))
                {
                    ByteArrayOutputStream bufout = new ByteArrayOutputStream( 8192 );
                    byte[] buffer = new byte[4096];
                    
                    while ((read = jar.read( buffer)) > 0)
                    {
                        bufout.write( buffer, 0, read );
                    }
                    
                    logDebug2("PAR resource '"+resolvedFileName+"' found in '"+getPARName()+"/files'!");
                    
					resource = bufout.toByteArray();
					resources.put(resolvedFileName,resource);
					return resource;
                }
            }
            
            // Reached only when no top-level entry has exactly this name; the nested lib jars are
            // searched next.
            resource = loadParEntryInLib(resolvedFileName);
                        
            if (resource != null)
            {
            	logDebug2("PAR resource '"+resolvedFileName+"' found in '"+getPARName()+"/lib'!");                
                return resource;
            }
            else
            {    
                Object[] parameters = { filename , par};
                String msg = MsgHandler.getString( "24",
                		"Unexpected error accessing resource {0} for PAR {1}: entry not found" );
                msg = MessageFormat.format( msg, parameters );
                logError(msg);
                throw new PluginException( msg );
            }
        }
        catch (Exception e)
        {
			// This also catches the PluginException thrown just above, so callers always see
			// message 25 with the inner message as its detail.
			Object[] parameters = { filename, e.getMessage() };
			String msg = MsgHandler.getString( "25", "Error accessing resource {0}: {1}" );
			msg = MessageFormat.format( msg, parameters );
			throw new PluginException( msg );
        }
        finally
        {
        	try { if (bufin != null) bufin.close(); } catch (Exception e) {/*ignore*/}
        }
    }

    /**
     * Finds all the resources with the given name.
     * 
     * @param rname The resource name
     */
	protected Enumeration<URL> findResources(String rname) throws IOException
    {
        // The location of the resource
        logDebug("Trying to find resources '"+rname+"' in PAR file '"+
        		getPARName()+"'");
		
        // Does this File exist in our PAR Archive
        String[] symName = null;
        
        try
        {
            symName = checkIfFileIsInPar( rname ) ;
        }
        catch (Exception e)
        {
            // Not found -> let's try the standard Java class loading in the parent
            // This method call is also capable of returning null !
            e.printStackTrace();
            return null;
        }
        
        // A loader built from a File alone has no PAR information to name par: URLs with.
        if (symName == null || par == null)
        {
        	logDebug("No resources with name: "+rname+" found");
            // Returns null rather than an empty enumeration when the name is unknown.
            return null;
        }
        
		// A set, so duplicate locations collapse into one URL and the enumeration order is
		// unspecified.
		HashSet urls = new HashSet();

        try
        {
            // Make a URL with the PAR protocol
            Module module = Module.forClass(this.getClass());
            // "par" is not a protocol the JDK knows, so new URL would throw MalformedURLException
            // unless this module's URLStreamHandlerFactory service is registered first.
            if (module.getExportedResource("META-INF/services/java.net.URLStreamHandlerFactory") != null) 
            {
            	Module.registerURLStreamHandlerFactoryModule(module);
            }
            
            for (int i=0; i < symName.length; i++)
            {
                String s = "par:///"+par.getNameSpace()+"."+
                              par.getName()+
                              "#"+symName[i]+
                              (symName[i].startsWith(Project.LIB) ? "#"+rname : "");
              	logDebug("URLSTRING: "+s);
            	urls.add( new URL(s) );
            }
        }
        catch (MalformedURLException e) // Wrong URL, log it
        {
			logError("Resource '"+rname+
					"' found in PAR '"+getPARName()+
					"' but the URL was wrong!");
			return null;
        }

    	logDebug("Resources with name: "+rname+" found");
        return Collections.enumeration( urls );
    }
    

	protected URL findResource( String rname )
	{
        // The location of the resource
		logDebug("Trying to find resource '"+rname+"' in PAR file '"+
				getPARName()+"'");
        
        // A loader built from a File alone has no PAR information and never finds resources here.
        if (par == null)
        {
        	logWarning("Resource '"+rname+"' NOT found, PAR file is null!");
        	return null;
        }
        
        if (rname == null)
        {
        	logWarning("Resource NOT found in PAR '"+getPARName()+
                    "', resource name incorrectly specified!");
            return null;
        }

        // Check if the file is present in the file table
        // We first need to get the in PAR file name
        PARComponent files = par.getPARFiles();
        String fileName = null;
        
        for (int i=0; i < files.getSize(); i++)
        {
        	PARFile res = (PARFile)files.get( i );
        	String s = res.getInPARFile().toString();
        	
            // A leading slash is ignored, so "/conf/a.xml" and "conf/a.xml" both match
            // "conf/a.xml". The loop does not stop early, so the last match wins.
            if (rname.equals(s) ||
                (rname.startsWith("/") && (rname.substring(1).equals(s))))
            {
                fileName = res.getName();
            }
        }
        
        String[] symNames = null;
        
        // If it could not be found as a resource file, let's try as a PAR Entry in the lib/ directory
        if (fileName == null)
        {
        	logDebug2("Resource '"+rname+"' NOT found in PAR '"+getPARName()+"/files"+
        			"' looking in /lib!");
            // Does this File exist in our PAR Archive in lib/ directory
            try
            {
                symNames = checkIfFileIsInPar( rname ) ;
            }
            catch (Exception e)
            {
            	// Not found -> It is not a Resource -> Use parent.getResource();
                e.printStackTrace();
                return null;

            }
            
            if (symNames == null)
            {
            	logDebug("Resource '"+rname+"' NOT found in either '"+getPARName()+"/files"+"' or '"+
            			getPARName()+"/lib', stops looking!");
                return null;
            }
        }
        else
        {
            // A file of the PAR: the URL names its entry under files/, which getPARResource
            // reads once the entry table has been built here
            try
            {
                symNames = checkIfFileIsInPar( rname.startsWith("/") ? rname.substring(1) : rname );
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }
        
        try
        {
            // Make a URL with the "PAR" protocol
            Module module = Module.forClass(this.getClass());
            if (module.getExportedResource("META-INF/services/java.net.URLStreamHandlerFactory") != null) {
            	Module.registerURLStreamHandlerFactoryModule(module);
            }
            String s = "par:///"+par.getNameSpace()+"."+
                                  par.getName()+
                                  "#"+symNames[0]+
                                  (symNames[0].startsWith(Project.LIB) ? "#"+rname : "");
            URL url = new URL(s);
        	logDebug("Resource '"+rname+"' found in PAR '"+getPARName()+"', returning!");
            return url;
        }
        catch (MalformedURLException e) // Wrong URL, log it
        {
			logError("Resource '"+rname+
					"' found in PAR '"+getPARName()+
					"' but the URL was wrong!");
			return null;
        }
	}

    
    /**
     * Needed to test Paths.
     * 
     * @param args Used to test PAR file loading
     */
    public static void main( String[] args ) throws Exception
    {
        // args[0] is the PAR file path and args[1] the fully qualified class name.
        PARClassLoader loader = new PARClassLoader( new File(args[0]) );
        
        Class test = loader.loadClass( args[1] );
        System.out.println("RESULT: " + test + ", " + test.getClassLoader());
        // Needs an accessible no-argument constructor; the sleep keeps the process alive for a
        // minute after loading.
        test.newInstance();
        Thread.sleep( 60000 );
    }
    
    
	public String toString()
	{		
		// par may be null, which MessageFormat renders as "null".
		Object[] parameters = new Object[] { par };
		String msg = MessageFormat.format( MsgHandler.getString( "26",
				"PARClassLoader for Plug-in Archive {0}" ), parameters );		

		return msg;
	}
	
	/**
	 * All log helpers drop the message when no logger was obtained from RMServer.
	 */
	private void logDebug2(String message)
	{
		if (logger != null)
			logger.enqueue(4, 0, "PARClassLoader", -1, null, message);			
	}
		
	private void logDebug(String message)
	{
		if (logger != null)
			logger.enqueue(3, 0, "PARClassLoader", -1, null, message);			
	}
	
	private void logError(String message)
	{
		if (logger != null)
			logger.enqueue(0, 0, "PARClassLoader", -1, null, message);			
	}
	
	private void logWarning(String message)
	{
		if (logger != null)		
			logger.enqueue(1, 0, "PARClassLoader", -1, null, message);			
	}
	
	private void logInfo(String message)
	{
		if (logger != null)		
	    	logger.enqueue(2, 0, "PARClassLoader", -1, null, message);			
	}
	
	/**
	 * The PAR name is preferred over the file name; the literal "null" only ever appears in
	 * messages.
	 */
	private String getPARName()
	{
		if (par != null)
			return par.getName();

		if (urlPar != null)
			return urlPar.getName();
		
		return "null";
	}
}
