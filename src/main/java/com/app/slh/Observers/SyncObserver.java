/*
 * Adds no fields or methods; all behavior comes from Observable.
 */
package com.app.slh.Observers;

import java.util.Observable;

public class SyncObserver extends Observable {
}
