/*
 * Anko async step for the menu fragment: it switches to the UI thread, shows the progress dialog
 * and lets Center.checkPassword choose one of two paths. On the login path it asks the role
 * endpoint for the stored user and, on a clean reply, fills the menu adapter, hides the shimmer
 * placeholder, shows the search row by the order permission and rebuilds the options menu. On the
 * other path it clears the login and restarts at MainActivity.
 */
package com.welnovo.android

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import com.facebook.shimmer.ShimmerFrameLayout
import com.welnovo.android.config.Center
import com.welnovo.android.models.UserRoleBean
import com.welnovo.android.network.ApiInterface
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Checks the stored login, then either loads the role-based menu or logs the user out. callback
 * runs after every answer to the role request, and after a failure; a failure, an error status or
 * no body also dismisses the progress dialog.
 */
class LoadRoleAction(private val fragment: MenuFragment, private val callback: () -> Unit) : (AnkoAsyncContext<MenuFragment>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<MenuFragment>) {
        context.uiThread {
            // With a detached fragment nothing runs, so neither path starts and callback is never
            // called.
            if (fragment.activity != null) {
                fragment.progressDialog?.show()

                // First lambda loads the role menu, second one logs the user out
                Center.checkPassword(fragment.activity!!.applicationContext, {
                    // A missing stored user id is sent as "0" instead of stopping the request.
                    val userIdLogin = Center.getUserIdLogin(fragment.activity!!.applicationContext)
                    ApiInterface.client.getUserRole(user = userIdLogin
                            ?: "0").enqueue(object : Callback<UserRoleBean> {
                        override fun onFailure(call: Call<UserRoleBean>, t: Throwable) {
                            Log.e("feed_network", t.message.toString())
                            fragment.progressDialog?.dismiss()
                            callback()
                        }

                        override fun onResponse(call: Call<UserRoleBean>, response: Response<UserRoleBean>) {
                            val mBody = response.body()
                            // On the response path this is the only dismiss, so a successful reply
                            // with an error flag still leaves the dialog showing.
                            if (mBody == null || !response.isSuccessful) fragment.progressDialog?.dismiss()
                            if (mBody != null) {
                                if (response.isSuccessful) {
                                    // isError is a flag inside a successful reply, and its message
                                    // is shown only while an activity is attached.
                                    if (mBody.isError) {
                                        fragment.activity?.let { Center.showMessage(it, mBody.message) }
                                    } else {
                                        // Clearing before addAll makes each load replace the menu
                                        // entries instead of appending duplicates.
                                        fragment.mMenuAdapter.data.clear()
                                        val menuList = Center.setMenu(mBody.obj)
                                        fragment.mMenuAdapter.data.addAll(menuList)
                                        fragment.mMenuAdapter.notifyDataSetChanged()

                                        // Each lookup is null-safe, so a destroyed view skips the
                                        // shimmer and search-row updates.
                                        fragment.view?.findViewById<ShimmerFrameLayout>(R.id.mMenuShimmerViewContainer)?.stopShimmer()
                                        fragment.view?.findViewById<ShimmerFrameLayout>(R.id.mMenuShimmerViewContainer)?.visibility = View.GONE

                                        fragment.view?.findViewById<RelativeLayout>(R.id.mRowSearch)?.visibility = if (Center.checkPermission("order")) {
                                            View.VISIBLE
                                        } else {
                                            View.GONE
                                        }

                                        // Asks the activity to rebuild its options menu now that
                                        // the role data has changed.
                                        fragment.activity?.invalidateOptionsMenu()
                                    }
                                }
                            }
                            callback()
                        }
                    })
                }, {
                    // The login is cleared before MainActivity starts, and the current activity is
                    // finished so it does not stay on the back stack.
                    Center.clearLogin(fragment.activity!!.applicationContext)

                    val intent = Intent(fragment.activity!!.applicationContext, MainActivity::class.java)
                    fragment.startActivity(intent)
                    fragment.activity!!.finish()
                })
            }
        }
    }
}
