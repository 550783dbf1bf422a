package iaik.pki.store.observer;

/** 
 * Interface describing an observable subject in an observer pattern.
 */
public interface Observable {


  /**
   * Publishes the given data to the observers registered with this subject.
   */
  public void notify(NotificationData data_);


  /** 
   * Removes an Observer from the observers list.
   * 
   * @return   True, if a matching entry was found and removed.
   * @param  observer_  The observer to be removed.
   */
  public boolean removeObserver(Observer observer_);


  /** 
   * Adds an observer to this Observable's list of observers.
   * 
   * @param  observer_  The observer to added.
   *         
   */
  public void addObserver(Observer observer_);


}
