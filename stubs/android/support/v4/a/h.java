// Stand-in for the support library's Fragment (android.support.v4.app.Fragment, shrunk name h), on android.app.Fragment.
package android.support.v4.a;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class h extends Fragment {
    // Framework callbacks, handed on to the shrunk hooks below.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        f(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        a(view, savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        a(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        a(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        o();
    }

    @Override
    public void onPause() {
        super.onPause();
        p();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        s();
    }

    // Hooks (onCreate, onCreateView, onViewCreated, onActivityResult, onRequestPermissionsResult, onResume, onPause, onDestroy).
    public void f(Bundle savedInstanceState) {}

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return null; }

    public void a(View view, Bundle savedInstanceState) {}

    public void a(int requestCode, int resultCode, Intent data) {}

    public void a(int requestCode, String[] permissions, int[] grantResults) {}

    public void o() {}

    public void p() {}

    public void s() {}

    // Calls.
    public final i f() { return (i) getActivity(); }

    public Context e() { return getContext(); }

    public Resources g() { return getResources(); }

    public View m() { return getView(); }

    public Bundle c() { return getArguments(); }

    public void b(Bundle args) { setArguments(args); }

    public String a(int resId) { return getString(resId); }

    public void a(Intent intent) { startActivity(intent); }

    public void a(Intent intent, int requestCode) { startActivityForResult(intent, requestCode); }
}
