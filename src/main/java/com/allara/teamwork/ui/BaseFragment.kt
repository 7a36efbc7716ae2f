/*
 * Base fragment that keeps an action bar title across recreation and shows it through the host
 * activity, and also offers keyboard helpers and a cache of views looked up by id. The title is
 * stored by setActionBarTitle, saved into the state bundle in onSaveInstanceState, read back in
 * onActivityCreated, and applied on every onResume through refreshActionBarTitle. The calls that
 * depend on the host check whether the activity is a BaseActivity, an AppCompatActivity or a plain
 * activity. findCachedView fills the view cache lazily, and onDestroyView empties it.
 */
package com.allara.teamwork.ui

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.allara.teamwork.app.TeamworkApplication

open class BaseFragment : Fragment() {
    /**
     * Null until it is set or restored, and a null title is still passed on to the action bar on
     * resume.
     */
    var mActionBarTitle: String? = null
    /**
     * Holds views of the current view hierarchy only, so it has to be emptied whenever that
     * hierarchy is destroyed.
     */
    private var viewCache: HashMap<Int, View>? = null

    val teamworkApplication: TeamworkApplication
        get() {
            // requireActivity throws IllegalStateException when the fragment is not attached, and
            // the cast fails if the application is not a TeamworkApplication.
            val activity = requireActivity()
            return if (activity is BaseActivity) {
                activity.teamworkApplication
            } else {
                activity.application as TeamworkApplication
            }
        }

    /**
     * Null when the host is neither a BaseActivity nor an AppCompatActivity, or when that activity
     * has no support action bar.
     */
    val supportActionBar: ActionBar?
        get() {
            val activity = requireActivity()
            return if (activity is BaseActivity) {
                activity.supportActionBar
            } else if (activity is AppCompatActivity) {
                activity.supportActionBar
            } else {
                null
            }
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The bundle is null on a first creation, so a title set before attach is kept rather than
        // overwritten.
        if (savedInstanceState != null) {
            mActionBarTitle = savedInstanceState.getString(RESTORE_ACTION_BAR_TITLE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Applies the stored title again each time the fragment resumes, including after it is
        // restored from saved state.
        refreshActionBarTitle()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(RESTORE_ACTION_BAR_TITLE, mActionBarTitle)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onDestroyView() {
        // Runs before super, so views from the destroyed hierarchy cannot be returned after a new
        // view is created.
        clearViewCache()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    open fun refreshActionBarTitle() {
        updateActionBarTitle(mActionBarTitle)
    }

    /**
     * Only keeps the title, so it may be called before the fragment is attached; refreshActionBarTitle
     * shows it.
     */
    fun setActionBarTitle(title: String?) {
        mActionBarTitle = title
    }

    fun getActionBarTitle(): String? {
        return mActionBarTitle
    }

    fun updateActionBarTitle(title: String?) {
        // Throws if the fragment is detached, unlike the keyboard helpers, which check isAdded
        // first.
        val activity = requireActivity()
        if (activity is BaseActivity) {
            activity.setActionBarTitle(title)
        } else if (activity is AppCompatActivity) {
            val actionBar = activity.supportActionBar
            if (actionBar != null) {
                actionBar.setTitle(title)
            }
        } else {
            // Uses the framework action bar for activities without AppCompat support, and it may
            // be null.
            val actionBar = activity.actionBar
            actionBar?.setTitle(title)
        }
    }

    fun hideKeyboard(v: View?) {
        // Does nothing when the fragment is not added, because requireActivity would throw.
        if (isAdded) {
            val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            if (imm != null) {
                imm.hideSoftInputFromWindow(v?.getWindowToken(), 0)
            }
        }
    }

    fun showKeyboard(v: View?) {
        if (isAdded) {
            val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            if (imm != null) {
                imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    open fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * A null lookup is not kept, so that id is searched again on the next call.
     */
    open fun findCachedView(id: Int): View? {
        // The map is created on first use, which is why viewCache can still be null in
        // clearViewCache.
        val cache = viewCache ?: HashMap<Int, View>().also { viewCache = it }
        var view = cache[id]
        if (view == null) {
            // getView is null before onCreateView and after the view is destroyed, so the lookup
            // then returns null.
            view = getView()?.findViewById(id)
            if (view != null) {
                cache[id] = view
            }
        }
        return view
    }

    /**
     * Returns false by default, meaning the back press is not handled; a subclass returns true to
     * report that it handled it.
     */
    open fun onBackPressed(): Boolean {
        return false
    }

    companion object {

        private const val RESTORE_ACTION_BAR_TITLE = "RESTORE_ACTION_BAR_TITLE"
    }
}
