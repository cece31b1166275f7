/*
 * Base of the observer pattern: keeps observers without duplicates and, on Notify, calls each
 * one's Update with this subject's id, in the order they were attached.
 */
package cn.fentelin.udrive.subject;

import java.util.ArrayList;
import java.util.List;

public abstract class Subject {
    private List<IObserver> observers = new ArrayList<IObserver>();
    protected int id;

    public Subject(int id) {
        this.id = id;
    }

    public void Attach(IObserver observer){
        if(!observers.contains(observer)){
            observers.add(observer);
        }
    }

    public void Detach(IObserver observer){
        observers.remove(observer);
    }

    public void Notify(){
        for(IObserver observer:observers){
            observer.Update(id);
        }
    }
}
