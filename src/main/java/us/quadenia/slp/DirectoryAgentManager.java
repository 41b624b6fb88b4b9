package us.quadenia.slp;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import us.quadenia.slp.misc.DAAddress;
import us.quadenia.slp.misc.SLPLogger;
import us.quadenia.util.ThreadPool;

/**
 * DirectoryAgentManager keeps track of Directory Agents for the Service Location Protocol.
 * It runs its own thread that periodically tests the potential Directory Agents (DA), at least
 * every 15 minutes. Each test is executed as a DirectoryAgentTester task on a ThreadPool.
 * Found DAs are kept in the list of Directory Agents and all Directory Agent listeners
 * are notified that a new DA was found.
 *
 * The list of potential directory agents comes from the statically configured DA list
 * and from received DAAdverts.
 */
public class DirectoryAgentManager extends Thread implements DirectoryAgentListener {
  
  /**
   * Private constructor. Use getInstance() to initialize and create an instance of this class
   */
  private DirectoryAgentManager () {
    // Starting the thread here means it runs as soon as getInstance() first creates the instance,
    // so the fields below must be set before start().
    super( "SLP_DirectoryAgentManager" );
    
    _slpConfig = SLPConfig.getSLPConfig(); // you can assume it is initialized
    _isEnabled = true;
    _slpAgentScopes = _slpConfig.getScopes();
    
    _tp = new ThreadPool( "SLP_DirectoryAgentManagerThreadPool", 0, 4, 1000, true, Thread.MIN_PRIORITY + 2 );
    _tp.setMaxPriority( 4 );
    _dasToTest = new Vector();
    _directoryAgents = new Hashtable();
    _pendingEnums = new Vector();
    _activeTesters = 0;
    _sessionID = 0;
    
    start();
    
  }
  
  /**
   * Returns the single instance, creating and starting it on first use.
   *
   * @return   The DirectoryAgentManager instance
   */
  public static synchronized DirectoryAgentManager getInstance() {
    // Synchronized, so concurrent first calls cannot create and start two manager threads.
    if( _this == null ) {
      _this = new DirectoryAgentManager();
    }
    return _this;
  }
  
  
  /*
   * Checks whether the given session id is still the current one.
   */
  public boolean isValid(int sessionId){
    synchronized(this){
      // Each tester is created with the session id current at that time, so after reset() its
      // results can be recognised as stale.
      return _sessionID==sessionId;
    }
  }
  
  /**
   * Reset what found so far. Forces the rerun of the testing of potential DAs.
   */
  public void reset(){
    synchronized (this) {
      // Bumping the session makes run() skip its wait and start a new test pass at once, and marks
      // running testers stale.
      _sessionID++;
    }
    
    synchronized (_dasToTest){
      _dasToTest.clear();
    }
    
    synchronized (_directoryAgents){
      _directoryAgents.clear();
    }
    
    synchronized(this){
      // Wakes run() if it is in its long wait.
      notify();
    }
    
  }
   
   /**
   * If this should be enabled or not. Default is true.
   *
   * @param isEnabled   True enables DA discovery. False disables
   */
  public void setEnabled(boolean isEnabled) {
    _isEnabled = isEnabled;
  }
  
  /**
   * Get the List of Agent Scopes
   *
   * @return   List of Scopes
   * @see #setAgentScopes
   */
  public ScopeList getAgentScopes() {
    return _slpAgentScopes;
  }
  
  /**
   * Set the List of Agent Scopes
   *
   * @param scopes   New Scope List value
   * @see #getAgentScopes
   */
  public void setAgentScopes(ScopeList scopes) {
    this._slpAgentScopes = scopes;
  }
  
  /**
   * Get a DA for given address
   *
   * @param address The DA address to be found
   * @return DirectoryAgentDescriptor for address.
   */
  public DirectoryAgentDescriptor getDirectoryAgentDescriptor( DAAddress address ) {
      synchronized( _directoryAgents ) {
        return (DirectoryAgentDescriptor) _directoryAgents.get(address);
      }
  }
  
  
  /**
   * Return all Directory Agents
   *
   * @return   Enumeration of DAs.
   */
  public Enumeration getDirectoryAgents() {
    
    synchronized( this ) {
      synchronized( _directoryAgents ) {
        // While testers are running, callers get a snapshot that keeps growing.
        // directoryAgentFound() appends later finds, and testerFinished() closes it when the last
        // tester ends.
        if(_activeTesters > 0){
          ServiceLocationEnumeration ret = new ServiceLocationEnumeration();
          
          _pendingEnums.add(ret);
          Enumeration e = _directoryAgents.elements();
          while(e.hasMoreElements())
            ret.addElement(e.nextElement());
          
          return ret;
        }
        else
          return _directoryAgents.elements();
      }
    }
  }
  
  public void DAAdvertReceived(SLPMessage daAdvert){
    int xid = daAdvert.getXID();
    FixedSLPMessage msg = (FixedSLPMessage)daAdvert;
    
    // An advert with XID 0 was not sent in reply to a request of ours. It is only used when
    // passive DA detection is on.
    if( (xid > 0) || (_slpConfig.isUsingPassiveDADetection()) ) {
      try {
        msg.parseSLPMessageBody();
        DAAddress newDA = new DAAddress( msg.getURL(), msg.getInetAddress(), msg.getPortNumber() );
        long newDAStatelessBT = msg.getDAStatelessBootTimestamp();
        String newDAScopes = msg.getScopeList();
        String newDAAttributes = msg.getAttributeList();
        msg.recicleMsg();
        
        DirectoryAgentDescriptor DA = getDirectoryAgentDescriptor( newDA );
        if( DA != null ) { // Wow, it is a rebooted or died agent!
          // A stateless boot timestamp of 0 means the DA is shutting down. A larger timestamp
          // means it rebooted. An equal or smaller one is ignored.
          if( newDAStatelessBT == 0 ) { // found stateless DA shutting down
            directoryAgentDown( DA );
          }
          else if( newDAStatelessBT > DA.getBootStatelessTimestamp()) { // found a rebooted Directory Agent!
            DA.setBootStatelessTimestamp(newDAStatelessBT);
            directoryAgentRebooted(DA);
          }
        }
        else { // new Directory Agent
          // An unknown DA is both queued for periodic testing and reported found right away, with
          // placeholder response time 1.
          addDirectoryAgent( newDA );
          DA =  new DirectoryAgentDescriptor( newDA, newDAStatelessBT, newDAScopes, newDAAttributes);
          DA.setResponseTime(1); // arbitrary response time
          directoryAgentFound( DA );
        }
      } catch( ServiceLocationException e) {
        
        System.err.println( "Error parsing DA info" );
      }
    }
    msg.recicleMsg();
  }
  
  /**
   * Add a Listener to this agent.
   * Notice that in the case of a rebooted DA, when a DAListener is a notified about a rebooted DA,
   * all other listeners are also notified about the rebooted DA.
   *
   * @param directoryAgentListener   The new DirectoryAgentListener value
   * @see #removeDirectoryAgentListener
   */
  public void addDirectoryAgentListener(DirectoryAgentListener directoryAgentListener) {
    synchronized( this._listeners ) {
      // Adding the same listener twice does nothing. A new listener is first told about every DA
      // already known.
      if (!this._listeners.contains(directoryAgentListener) ) {
        this._listeners.add(directoryAgentListener);
        // go over all DAs already known and inform this listener about them
        Enumeration allElements = this._directoryAgents.elements();
        
        while (allElements.hasMoreElements()) {
          directoryAgentListener.directoryAgentFound((DirectoryAgentDescriptor) allElements.nextElement());
        }
      }
    }
  }
  
  /**
   * Remove a Dirctory Agent Listener
   *
   * @param directoryAgentListener   Listener to remove
   * @see #addDirectoryAgentListener
   */
  public void removeDirectoryAgentListener(DirectoryAgentListener directoryAgentListener) {
    synchronized( this._listeners ) {
      this._listeners.remove(directoryAgentListener);
    }
  }
  
  /**
   * A new DA was found
   *
   * @param DA DirectoryAgentDescriptor
   * @see #directoryAgentDown
   * @see #directoryAgentRebooted
   */
  public void directoryAgentFound(DirectoryAgentDescriptor DA) {
    
    synchronized ( this ) { // before _directoryAgents, as run() and getDirectoryAgents() lock
      synchronized ( _directoryAgents ) {
        //do not allow for the addition of the same DA twice.
        if( _directoryAgents.containsKey( DA.getDAAddress() ) ) //same DA
          return;
        else {
          _directoryAgents.put( DA.getDAAddress(), DA);
        
          // Adds the DA to enumerations handed out while testing is still running.
          for(int i = 0; i<_pendingEnums.size();i++)
            ((ServiceLocationEnumeration)_pendingEnums.get(i)).addElement(DA);
        }
      }
    }
    
    
    SLPLogger.log( "new directory agent: " + DA.toString() );
    
    synchronized( _listeners ) {
      
      Enumeration all = this._listeners.elements();
      
      while (all.hasMoreElements()) {
        ( (DirectoryAgentListener) all.nextElement()).directoryAgentFound( DA );
      }
    }
  }
  
  /**
   * A DA was rebooted
   *
   * @param DA DirectoryAgentDescriptor
   * @see #directoryAgentDown
   * @see #directoryAgentFound
   */
  public void directoryAgentRebooted(DirectoryAgentDescriptor DA) {
    
    synchronized ( _directoryAgents ) {
      // Replaces any descriptor stored under the same address.
      _directoryAgents.put( DA.getDAAddress(), DA);
    }
    
    SLPLogger.log( "directory agent rebooted: " + DA.toString() );
    
    synchronized( _listeners ) {
      Enumeration all = this._listeners.elements();
      while (all.hasMoreElements()) {
        ( (DirectoryAgentListener) all.nextElement()).directoryAgentRebooted( DA );
      }
    }
  }
  
  /**
   * Notifies all listeners that an agent is down
   *
   * @param DA DirectoryAgentDescriptor
   * @see #directoryAgentFound
   * @see #directoryAgentRebooted
   */
  public void directoryAgentDown(DirectoryAgentDescriptor DA) {
    
    synchronized ( _directoryAgents ) {
      //do not allow for the deletion of the same DA twice.
      if( !_directoryAgents.containsKey( DA.getDAAddress() ) ) //same DA
        return;
      else
        _directoryAgents.remove( DA.getDAAddress() );
    }
    
    SLPLogger.log( "directory agent is down: " + DA.toString() );
    
    synchronized( _listeners ) {
      Enumeration all = this._listeners.elements();
      
      while (all.hasMoreElements()) {
        ( (DirectoryAgentListener) all.nextElement() ).directoryAgentDown( DA );
      }
    }
  }
  
  
  /**
   * Runs DAManager. Discovery of active directory agents is done at least every 15 minutes.
   */
  public void run() {
    int sessionId;
    
    while(true){
      
      // Copied at the start of each pass so that a reset() during the pass can be detected below.
      sessionId = _sessionID;
      
      if( _isEnabled ) {
        
        // Static entries are added again on every pass, so a reset() that clears the test list
        // does not lose them.
        checkStaticList();
        
        synchronized( _dasToTest ){
          Enumeration e = _dasToTest.elements();
          while(e.hasMoreElements()) {
            DAAddress da = (DAAddress) e.nextElement();
            synchronized(this){
              // Counted before the task is queued, so the count cannot reach zero while testers of
              // this pass are still waiting to run.
              _activeTesters ++;
              _tp.execute( new DirectoryAgentTester( this, getDirectoryAgentDescriptor(da), da, XIDGenerator.nextXID(), _sessionID) );
            }
          }
        }
      }
      
      // If reset() ran during this pass, the loop goes around again at once instead of waiting.
      if(isValid(sessionId)){
        long waitTime = _slpConfig.getDAActiveDiscoveryInterval();
        
        // 15 * 60 * 1000 = 900000 ms. A shorter configured interval is raised to this, and only
        // notify() from reset() ends the wait early.
        if( waitTime < 15 * 60 * 1000 ) // Wait time has to be at least 15 minutes
          waitTime =  15 * 60 * 1000;
        
        synchronized (this){
          try {
            if(isValid(sessionId)) // else reset() ran since the check above, its notify() missed
              this.wait(waitTime);
          } catch(Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
  }
  
  /**
   * Adds a DA to the list of DAs to be tested.
   *
   * @param DAaddress the DAAddress to be tested
   */
  protected void addDirectoryAgent(DAAddress DAaddress){
    synchronized(_dasToTest){
      if(_dasToTest.contains(DAaddress)) // avoid adding the same DA twice
        return;
      
      SLPLogger.log("Add new DA to test: "+DAaddress);
      
      _dasToTest.addElement(DAaddress);
    }
  }
  
  protected void testerFinished(){
    synchronized(this){
      _activeTesters --;
      
      // Once the last tester ends, every pending snapshot enumeration is finished and dropped.
      if(_activeTesters==0){
        while(_pendingEnums.size()>0)
          ((ServiceLocationEnumeration)_pendingEnums.remove(0)).finishEnumeration();
        
        _pendingEnums.clear();
      }
      
    }
  }
  
  private void checkStaticList() {
    SLPLogger.log("Checking static list of DAs");
    synchronized( _dasToTest ){
      Enumeration e = _slpConfig.getDAAddressList();
      while(e.hasMoreElements()){
        DAAddress da = (DAAddress) e.nextElement();
        // Multicast addresses in the configured list are logged and never tested.
        if(da.getAddress().isMulticastAddress()) {
          SLPLogger.log("ERROR: List of preconfigured DAs contains a multicast address!");
        }
        else if(!_dasToTest.contains(da))
          _dasToTest.addElement(da);
      }
    }
  }
  
  private static DirectoryAgentManager _this = null;
  private SLPConfig _slpConfig;
  private ScopeList _slpAgentScopes;
  private boolean _isEnabled;
  
  private ThreadPool _tp;
  private Vector _dasToTest;
  private Hashtable _directoryAgents;
  private Vector _listeners = new Vector();
  private Vector _pendingEnums;
  private int _activeTesters;
  private int _sessionID;
}
