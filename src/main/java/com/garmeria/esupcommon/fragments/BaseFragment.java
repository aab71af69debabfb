/*
 * Restores the session cookie, user and permission list for subclasses from string arguments
 * during onCreate, so subclasses can use them from onCreate onward.
 */
package com.garmeria.esupcommon.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;
import com.google.gson.reflect.TypeToken;

import org.apache.http.cookie.Cookie;

import java.util.List;

/**
 * A fragment whose cookie, user and permissions come from its arguments "arg.cookie", "arg.user"
 * and "arg.permissions" (JSON texts).
 */
public class BaseFragment extends Fragment {
    protected Cookie cookie;
    protected User user;
    protected List<Permission> permissions;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, all three fields stay null.
        if (args != null) {
            // A missing or empty cookie text gives null.
            cookie = HttpUtil.deserializeCookie(args.getString("arg.cookie"));
            user = GsonUtil.createGson().fromJson(args.getString("arg.user"), User.class);
            // The TypeToken keeps the element type, so the list holds Permission objects; a
            // missing argument gives null, which hasPermission treats as no permission.
            permissions = GsonUtil.createGson().fromJson(args.getString("arg.permissions"), new TypeToken<List<Permission>>() {}.getType());
        }
    }
}
