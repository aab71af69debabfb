/*
 * Base for the map's background tasks. It holds the session cookie, user, permissions and callback
 * given at construction, which subclasses read in doInBackground. Normal completion and
 * cancellation both go to the same callback, always with state -1, so a receiver can't tell the
 * two apart by state.
 */
package com.garmeria.map.task;

import android.os.AsyncTask;

import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.TrackingLocation;
import com.garmeria.esupcommon.contracts.User;

import java.util.List;

import org.apache.http.cookie.Cookie;

public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected Cookie cookie;
    protected User user;
    protected List<Permission> permissions;
    protected TrackingLocation location;
    protected Callbacks<Result> callbacks;
    /**
     * Rows per page; subclasses turn a zero-based page into a 1-based inclusive row range from
     * this.
     */
    public final static int pageSize = 20;

    public BaseAsyncTask(Cookie inCookie, User inUser, List<Permission> inPermissions, Callbacks<Result> callbacks) {
        cookie = inCookie;
        user = inUser;
        permissions = inPermissions;
        this.callbacks = callbacks;
    }
    /**
     * Leaves user null; used by tasks whose request needs no user.
     */
    public BaseAsyncTask(Cookie inCookie, List<Permission> inPermissions, Callbacks<Result> callbacks) {
        cookie = inCookie;
        permissions = inPermissions;
        this.callbacks = callbacks;
    }

    @Override
    protected void onPostExecute(Result result) {
        if (callbacks != null) {
            callbacks.onComplete(result, -1);
        }
    }

    /**
     * A cancelled task still reports to the callback, with whatever result it had, possibly null.
     */
    @Override
    protected void onCancelled(Result result) {
        if (callbacks != null) {
            callbacks.onComplete(result, -1);
        }
    }

    public interface Callbacks<Result> {

        void onComplete(Result result, int state);
    }
}
