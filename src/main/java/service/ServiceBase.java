/*
 * Abstract Android Service base that exposes a shared zero constant.
 */
package service;

import android.app.Service;

public abstract class ServiceBase extends Service {
    public static final int DEFAULT_VALUE = 0;
}
