package us.quadenia.slp;

/**
 * Is told when a Directory Agent is found, rebooted or down.
 */
public interface DirectoryAgentListener {
  
  public void directoryAgentFound(DirectoryAgentDescriptor DA);
  
  public void directoryAgentRebooted(DirectoryAgentDescriptor DA);
  
  public void directoryAgentDown(DirectoryAgentDescriptor DA);
}
