/*
 * Shows the signed-in accounts as a list: a header, then the current session's account, then the
 * other stored accounts, then an add-account entry. onCreate reads the current session and
 * accounts from SessionStore, builds that list and the adapter with its click listener, and
 * onViewCreated attaches the adapter, so the view step depends on onCreate having found a current
 * session. Tapping the add entry stops the connection and starts LoginActivity for a result.
 * Tapping an account opens a sheet that leads to logout or switch. onLogoutResponse rebuilds the
 * list from SessionStore on the handler's thread.
 */
package com.allara.teamwork.ui.setting.account

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.allara.teamwork.R
import unnamed.UserSessionHolder
import com.allara.teamwork.app.TeamworkApplication
import unnamed.ConnectionStateListener
import com.allara.teamwork.ui.setting.account.AccountsAdapter as AccountsRecyclerViewAdapter
import unnamed.ConnectionProfile
import com.allara.teamwork.ui.BaseActivity
import com.allara.teamwork.ui.BaseFragment
import com.allara.teamwork.ui.landing.CcListFragment
import com.allara.teamwork.ui.landing.LoginActivity
import unnamed.SessionStore
import unnamed.ServiceLocator
import unnamed.FileEncryptor
import unnamed.SheetOptionsDialog

public class AccountsFragment : BaseFragment() {

    /**
     * Set only in onCreate when a current session exists, yet onViewCreated and onLogoutResponse
     * read it, so both rely on that session having been present.
     */
    private lateinit var accountsRecyclerViewAdapter: AccountsRecyclerViewAdapter
    private lateinit var sessionInfo: ConnectionProfile
    /**
     * Adapter positions index straight into this list, so its order must match what the adapter
     * shows: header first, add entry last.
     */
    private var accountsItems: ArrayList<AccountsItem> = ArrayList()
    /**
     * Bound to the looper of the thread that constructs the fragment; onLogoutResponse posts its
     * rebuild here.
     */
    private val mHandler = Handler()

    fun onLogoutResponse() {
        if (!isAdded) {
            return
        }
        mHandler.post {
            // Checked again because the fragment can detach between posting and running, and
            // requireActivity would then throw.
            if (!isAdded) {
                return@post
            }
            // A new list rather than clear(), and the field is reassigned, so the click listener
            // indexes the same list the adapter now holds.
            accountsItems =  ArrayList()
            for (account in SessionStore.getAccounts(requireActivity().applicationContext)) {
                // Example: stored order A, B, C with B current gives B, A, C; the add entry and
                // header then make Header, B, A, C, Add.
                if (account.sessionInfo.tbId == sessionInfo.tbId) {
                    accountsItems.add(0, AccountsListItem(account))
                }else {
                    accountsItems.add(AccountsListItem(account))
                }
            }
            accountsItems.add(AddAccountItem())
            accountsItems.add(0, HeaderItem())
            accountsRecyclerViewAdapter.setData(accountsItems)
            accountsRecyclerViewAdapter.notifyDataSetChanged()
        }
    }
    
    private var REQUEST_ADD_ACCOUNT = 0
     override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
         super.onActivityResult(requestCode, resultCode, data)

         // Runs for any result code, so the host activity is registered again on ssoAuthHandler
         // even if login was cancelled; the cast requires the host to implement
         // ConnectionStateListener.
         if (requestCode == REQUEST_ADD_ACCOUNT ) {
             teamworkApplication.ssoAuthHandler.addListener(activity as ConnectionStateListener)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val currentSession = SessionStore.getCurrentSessionInfo(
            requireActivity().applicationContext
        )
        if (currentSession != null) {
            sessionInfo = currentSession
            for (account in SessionStore.getAccounts(requireActivity().applicationContext)) {
                if (account.sessionInfo.tbId == sessionInfo.tbId) {
                    accountsItems.add(0, AccountsListItem(account))
                }else {
                    accountsItems.add(AccountsListItem(account))
                }
            }
            accountsItems.add(AddAccountItem())


            // HeaderItem
            accountsItems.add(0, HeaderItem())

            accountsRecyclerViewAdapter = AccountsRecyclerViewAdapter(requireActivity(), sessionInfo, accountsItems)
            accountsRecyclerViewAdapter.setOnItemEventListener(object : AccountsRecyclerViewAdapter.OnItemEventListener {
                override fun onItemEvent(v: View, position: Int, event: String) {
                    if (event == AccountsRecyclerViewAdapter.AccountsAddItemViewHolder.getClickEventName()) {
                        // The live connection is stopped before LoginActivity opens to add or
                        // switch an account.
                        teamworkApplication.stopConnection()
                        val intent = Intent(activity, LoginActivity::class.java)
                        intent.putExtra("EXTRA_IS_SWITCH_ACCOUNT", true)
                        val cache = CcListFragment.loadCache(requireActivity().applicationContext)
                        // Passes the cached entry whose comId matches the current session as JSON;
                        // nothing is added when the cache is null, empty or has no match.
                        if (cache != null && cache.size > 0) {
                            val tbCc = cache.firstOrNull { cc -> cc.comId == sessionInfo.comId }
                            if (tbCc != null) {
                                intent.putExtra("EXTRA_SELECTED_CC", ServiceLocator.getDataStore().toJson(tbCc))
                            }
                        }
                        startActivityForResult(intent, REQUEST_ADD_ACCOUNT)
                    }else if (event == AccountsRecyclerViewAdapter.AccountsListItemViewHolder.getClickEventName()) {

                        // The cast holds only because this event comes from account rows, never
                        // from the header or add entry.
                        val acItem = accountsItems[position] as AccountsListItem
                        val account = acItem.tbAccount
                        val dialog = SheetOptionsDialog()
                        // For the account matching the current session, one sheet button is hidden
                        // via setButtonVisibility.
                        if (account.user.tbId == sessionInfo.tbId) {
                            dialog.setButtonVisibility(View.GONE)
                        }
                        dialog.setListener(object : SheetOptionsDialog.OptionsListener {
                            override fun onFirstOption() {
                               logoutAccount(account)
                            }

                            override fun onSecondOption() {
                                switchAccount(account)
                            }
                        })
                        dialog.show(childFragmentManager, dialog.dialogTag())
                    }
                }
            })
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // This is where you inflate the layout and return the root view for this fragment.
        val view = inflater.inflate(R.layout.fragment_setting_accounts, container, false)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Change animations are turned off so rebinding rows does not cross-fade.
        requireView().findViewById<RecyclerView>(R.id.accountsRecyclerView)!!.layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.accountsRecyclerView)!!.itemAnimator?.let {
            if (it is SimpleItemAnimator) {
                it.supportsChangeAnimations = false
            }
        }


        requireView().findViewById<RecyclerView>(R.id.accountsRecyclerView)!!.itemAnimator?.let {
            requireView().findViewById<RecyclerView>(R.id.accountsRecyclerView)!!.itemAnimator = it
        }
        // Attaches the adapter built in onCreate; the list rows exist only after this step.
        requireView().findViewById<RecyclerView>(R.id.accountsRecyclerView)!!.adapter = accountsRecyclerViewAdapter
    }

    /**
     * Asks for confirmation first; on sign-out it shows progress, logs out by the account's own
     * tbId and appKey, and resets FileEncryptor. The list itself is not touched here;
     * onLogoutResponse redraws it.
     */
    private fun logoutAccount(tbAccount: UserSessionHolder) {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setMessage(getString(R.string.sign_out_account, tbAccount.user.displayName))
            .setPositiveButton(R.string.signout) { _
                                                   , _ ->
                (activity as BaseActivity).showProgress()
                val sessionInfo = tbAccount.sessionInfo
                teamworkApplication.logout(sessionInfo.tbId, sessionInfo.appKey, null)
                FileEncryptor.reset()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Hands the account to the host activity as JSON together with action code 2 in the arguments
     * bundle.
     */
    private fun switchAccount(tbAccount: UserSessionHolder) {
        val args = Bundle()
        args.putString("EXTRA_TB_ACCOUNT", ServiceLocator.getDataStore().toJson(tbAccount))
        args.putInt("EXTRA_ACTION", 2)
        (activity as BaseActivity).startSessionInactiveActivity(true, args, null)
    }

    companion object {

        /**
         * Builds the fragment with a fresh arguments bundle, and the title is applied while that
         * bundle is being set up.
         */
        fun newInstance(mActionBarTitle: String) =
            AccountsFragment().apply {
                arguments = Bundle().apply {
                    // Set the action bar title
                    setActionBarTitle(mActionBarTitle)
                }
            }
    }
}
