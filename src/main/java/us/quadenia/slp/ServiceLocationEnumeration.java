package us.quadenia.slp;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * An Enumeration that grows while its results come in. hasMoreElements() waits until an element
 * is there or finishEnumeration() was called.
 */
public class ServiceLocationEnumeration implements Enumeration {
  
  public synchronized void addElement(Object element) {
    _elements.addElement(element);
    notifyAll();
  }
  
  /** No more elements will be added. */
  public synchronized void finishEnumeration() {
    _isFinished = true;
    notifyAll();
  }
  
  public synchronized boolean hasMoreElements() {
    while (_next >= _elements.size() && !_isFinished) {
      try {
        wait();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return _next < _elements.size();
  }
  
  public synchronized Object nextElement() {
    if (!hasMoreElements())
      throw new NoSuchElementException();
    return _elements.get(_next++);
  }
  
  private Vector _elements = new Vector();
  private int _next = 0;
  private boolean _isFinished = false;
}
