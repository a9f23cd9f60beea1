/*
 * Runs an HTTP server whose settings come from the server properties file, after merging in any
 * caller-supplied values, and starts a request handler thread each time startHandler is called.
 * main turns key=value arguments into properties, builds the server and an admin server, links the
 * two both ways, then starts both. A restart is requested through needRestart, which sets a static
 * flag and hands the work to a new thread. That thread shuts this server down, builds a fresh one
 * from the saved file and relinks the existing admin server to it.
 */
package server.servlet.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.Servlet;

import jet.cs.ExProperties;
import jet.server.ServerEnv;
import jet.server.log.ServiceLogger;
import jet.server.servlets.JRServlet;
import jet.server.util.ServerUtil;
import jet.server.util.SortExProperties;
import jet.util.AsciiProperties;

import server.servlet.ServletLoader;

public class HttpServer extends HttpServerBase
{
  /**
   * Holds the last autostarted servlet that is a JRServlet, or null if none is set up that way.
   */
  private JRServlet jrServlet;

  private HttpAdminServer adminServer;
	
	/**
	 * Construct and initialize a HttpServer with given configuration
	 * properties.
   * if props.size>0 then save it to server.properties file
   * In any case, default props in server.properties not set in the props will be added.
   * @param newProperties      New properties for server.
   * @param isRestart          For restart of the Server.
   * @exception Exception      If error occurred in initializing server from given properties.
	 */
  public HttpServer(ExProperties newProperties,boolean isRestart)  throws Exception {
    super(newProperties);
		maxHandlers = 100;
		maxConnections = 150;
    loadProperties(newProperties,isRestart);
    maxHandlers = serverProps.getProperty("httpserver.max.handlers",100); maxConnections = serverProps.getProperty("httpserver.max.connections",150);
    // Handlers are capped at the connection limit, e.g. 200 handlers with 150 connections gives
    // 150.
    if (maxHandlers > maxConnections)
    	maxHandlers = maxConnections;
    mimeTypeTable = ServerEnv.getMimeTypeTable();
    shutdownTimeout = ServerEnv.getShutdownTimeout();
    htmlPath=ServerEnv.htmlPath;

    // These are static fields, so the most recently constructed server sets them for every
    // instance.
    JRequestDispatcherImpl.included=ServerEnv.isUseOldForwardMethod();
    HttpResponse.outputEncoding=ServerEnv.getOutputEncoding();
	} 

  public static void main(String[] args) throws Exception {
    ExProperties props = new ExProperties();
    for (int i = 0; i < args.length; i++) {
      // An argument without '=' or starting with '=' is ignored; "port=8080" becomes key "port"
      // with value "8080".
      int eq = args[i].indexOf('=');
      if (eq > 0)
        props.put(args[i].substring(0, eq), args[i].substring(eq + 1));
    }
    HttpServer server = new HttpServer(props, false);
    // The server and admin server need references to each other before either is started.
    HttpAdminServer admin = new HttpAdminServer(server);
    server.setAdminServer(admin);
    admin.setServer(server);
    server.start();
    admin.start();
  }

  public HttpAdminServer getAdminServer() {
		return adminServer;
	}
  public void setAdminServer(HttpAdminServer admin) {
		adminServer = admin;
  }

  /**
   * Null until getMappings is first called, then cached for the life of the server.
   */
  private Properties mappings=null;
  public Properties getMappings() {
	  // If loading fails, the error is logged and the empty table stays cached, so the file is not
	  // read again.
	  if(mappings==null) {
      mappings = new AsciiProperties();
		  try {
       String filename = ServerEnv.homePath + "bin" + File.separator + "mapping.properties";
			  FileInputStream in = new FileInputStream(filename);
			  try {
				  mappings.load(in);
			  } finally {
				  in.close();
			  }
		  } catch(IOException ex) {
        ServiceLogger.logError(2680075,2);  
        ServiceLogger.logError(ex);
	  }
    }
    return mappings;
	}

  public void loadProperties(ExProperties newProperties,boolean isRestart) throws Exception 
  {
    // A restart passes empty properties, so the file is left unchanged and only read back below.
    if (newProperties.size()>0)
    {
      //first load old properties from the server properties file
      servPropName=ServerEnv.getServPropName();
      SortExProperties props=new SortExProperties();
      if (new File(servPropName).exists())
        props.load(servPropName);
      
      //then merge newProperties into props
      props.merge(newProperties);
      //then save it to file
      props.save(servPropName,"");
    }
    // A first start runs ServerEnv.check; a restart runs ServerEnv.recheck instead.
    if (!isRestart)
      ServerEnv.check();
    else ServerEnv.recheck();
    servPropName = ServerEnv.getServPropName();
    serverProps=ServerEnv.getServerProps();     

    //load variables in props to server.
    useAllHosts = serverProps.getProperty("httpserver.host.all",true);
    hostName = serverProps.getProperty("httpserver.host.name");
    if (hostName == null || hostName.trim().length() == 0)
    	hostName = "*";
		// An explicit host list applies only when all-hosts is off and the name is not "*". Tokens
		// are split on space, tab or semicolon. Addresses already collected are not added again,
		// and unknown hosts are reported and skipped.
		if ( !useAllHosts && !hostName.equals("*") ) {
	    	java.util.StringTokenizer alist = new java.util.StringTokenizer(hostName, " \t;");
		String host = null;
      Vector v=new Vector();
		while (alist.hasMoreElements()) {
	    	host = alist.nextToken();
	    	try {
	      		InetAddress addr = InetAddress.getByName(host);
						if ( !v.contains(addr) ) {
		    			v.addElement(addr);
		      	}
		    } catch (UnknownHostException e) {
		      System.err.println("Unknown host address " + host);
		    }
          // The array is rebuilt after every token, so it holds all addresses resolved so far.
          hostAddrs=new InetAddress[v.size()];
          v.copyInto(hostAddrs);
	  	}
	}else try{
          hostAddrs=(InetAddress[])ServerUtil.getAllLocalAddresses().toArray(new InetAddress[0]);
        }catch(UnknownHostException e){	  
          System.err.println("Unknown host address " + e.getMessage());
        	}
	port = serverProps.getProperty("httpserver.port",port); 
        // The secure port defaults to the plain port just read, not to any earlier secure port
        // value.
        securePort = serverProps.getProperty("httpserver.ssl.port",port);
	adminport = serverProps.getProperty("httpserver.admin.port",adminport);
        backlog = serverProps.getProperty("httpserver.backlog",backlog);
        maxHandlers = serverProps.getProperty("httpserver.max.handlers",maxHandlers);
        timeout = serverProps.getProperty("httpserver.timeout",timeout);
	name = serverProps.getProperty("httpserver.name",name);
        // The default servlet file is bin/servlet.properties under the reporthome system property,
        // or under the current directory.
        servletPropFile = serverProps.getProperty("httpserver.servlet.propfile",
                                                  System.getProperty("reporthome",".")+
                                                  File.separator+"bin"+
                                                  File.separator+"servlet.properties");

        //load servlet properties.
        loadServletProps();
        
        //write UserProps to server.properties
        saveProperties();
      }
  
  
  /**
   * Publishes the server and admin server as attributes, then loads each autostarted servlet so
   * jrServlet can be found among them.
   */
  public void initLoader() {
    setAttribute(ServerEnv.ID_SERVER, this);
    setAttribute(ServerEnv.ID_ADMINSERVER, adminServer);

    loader = new ServletLoader(".");
    if (autoStartedServlets != null)
      for (int i = 0; i < autoStartedServlets.length; i++) {
			Servlet srv = getServletEx(autoStartedServlets[i]);
      if (srv instanceof JRServlet) {
        jrServlet = (JRServlet)srv;
      }
		}
	} 

  protected int getServicePort() {
		return port;
  }

  protected int getSecureServicePort() {
		return securePort;
  }
  
  JRServlet getJRServlet() { return jrServlet; }
  
  protected String getThreadGroupName() { return "Server Service"; }

	public void startHandler() 
	{
		// The handler is recorded in handlerThreads before its thread starts in the handlers
		// thread group.
		HttpServerHandler nh = new HttpServerHandler(this);
		    handlerThreads.addElement(nh);
		new Thread(handlers, nh).start();
	}
  
  public void start() 
	{
		super.start();
  }

  /**
   * Closes logs, releases the preview lock and ends the JVM; quitWithoutExit keeps the process and
   * the lock.
   */
  public void quit()
	{
		super.quit();
    ServiceLogger.closeAll();
    PreviewServerLocker.newInstance().destroy();
    PreviewServerLocker.releaseInstance();
    System.exit(0);
  }

  public void quitWithoutExit() {
	  super.quit();
    ServiceLogger.closeAll();
  }

   	/**
   	 * Set by needRestart and cleared only after the new server starts, so it stays true if the
   	 * restart fails.
   	 */
   	static boolean restarting = false;
 	public void restart()
 	{

 		// The old server is shut down first; the new one is then built with isRestart true and
 		// reuses the same admin server.
 		shutdown();


    ExProperties props = new ExProperties();
 		final HttpServer server;
		try{
			server = new HttpServer(props,true);
   			adminServer.setServer(server);
   			server.setAdminServer(adminServer);
   			server.start();
      restarting = false;
    	}catch(Exception ex){
    		ServiceLogger.logError(ex);
    	}

  } 	

	public void needRestart()
	{
    	restarting = true;
    	new Thread(new RestartWaiter(this)).start();
	}

  class RestartWaiter implements Runnable 
	{
    	HttpServer server;

    	RestartWaiter(HttpServer server) 
		{
    		this.server = server;
    	}
    
    	public void run()
	{
			server.restart();
   	}
  } 	
  
  /**
   * Top-level names under htmlPath become paths, with names lacking a dot treated as directories
   * and given a trailing slash. If the listing is null, four fixed directories are used. Only
   * direct children of path are returned, e.g. for "/" the name "/admin/" gives "/admin/" and
   * "/index.html" gives "/index.html". A name equal to path itself is skipped.
   */
  public Set getResourcePaths(String path) {
    HashSet r=new HashSet();
    HashSet hashSet=new HashSet();
    String names[]=new String[200];
    try{names=(new File(htmlPath)).list();} catch (Exception ig) {};
		if (names==null){
		  hashSet.add("/jinfonet/");
		  hashSet.add("/admin/");
		  hashSet.add("/adhoc/");
      hashSet.add("/dhtmljsp/");
		  }
    else for (int i=0;i<names.length;i++) { if (names[i].indexOf('.')<0)  names[i]="/"+names[i]+"/"; else names[i]="/"+names[i]; hashSet.add(names[i]);}
		names=new String[hashSet.size()];
		hashSet.toArray(names);
    for (int i=0;i<names.length;i++) {
      if (!(names[i].startsWith(path) && names[i].compareTo(path)!=0)) continue;
      String entry=names[i].substring(path.length());
      if (entry.indexOf('/')<0) entry=path+entry; else entry=path+entry.substring(0,entry.indexOf('/'))+"/";
      if (!r.contains(entry)) r.add(entry);
    }

    return r;
  }
  
  /**
   * Looks the value up in the application init parameter table and returns null if the name is
   * absent.
   */
  public String getInitParameter(String parm) {
    return (String)getAppInitParameters().get(parm);
  }

  public Enumeration getInitParameterNames() {
    return getAppInitParameters().keys();
  }

  /**
   * Takes the shared preview-server lock, which quit later destroys and releases.
   */
  public void lockForPreviewServer() {
    PreviewServerLocker.newInstance().lock();
  }

}
