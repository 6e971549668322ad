/*
 * Host contract: show dialog or toast messages and place a given fragment.
 */
package it.zaldetro.reikirooms.framework;

import androidx.fragment.app.Fragment;

public interface ActivityInterface {
    void showDialog(String... message);

    void showToast(String... message);

    void putFragment(Fragment fragment);
}
