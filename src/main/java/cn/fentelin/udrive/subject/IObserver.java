/*
 * Callback contract through which a subject hands its numeric id to each attached observer.
 */
package cn.fentelin.udrive.subject;

/**
 * 充当观察者角色
 */
public interface IObserver {
    void Update(int id);
}
