/*
 * Reads and writes the signed-in user's profile as a Firestore document in the "profiles"
 * collection, keyed by the FirebaseAuth uid. getUId supplies that key, or an empty string when
 * nobody is signed in. Both isExistProfile and updateProfile return early on the empty key without
 * touching Firestore. isExistProfile answers through a callback once the asynchronous read
 * completes, and Factory builds the view model for ViewModelProvider.
 */
package com.PelvoVia.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.databinding.ObservableField
import android.util.Log

import com.PelvoVia.model.Profile
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    private val profileItem = ObservableField<Profile>()
    private val TAG = "ProfileViewModel"

    /**
     * The uid is looked up again on each call, so a sign-in or sign-out between calls changes
     * which document is used.
     */
    private fun getUId(): String {
        val mAuth = FirebaseAuth.getInstance()


        return mAuth.currentUser?.uid ?: ""
    }

    fun setProfile(profile: Profile) {
        profileItem.set(profile)
    }

    fun isExistProfile(onSuccess: (isExist: Boolean) -> Unit) {
        if (getUId().isEmpty()) {
            onSuccess(false)
            return
        }
        val docRef = FirebaseFirestore.getInstance().collection("profiles").document(getUId())
        docRef.get()
                .addOnCompleteListener {
                    if (it.isSuccessful) {
                        val document = it.result
                        // A null snapshot and a document that does not exist both report false,
                        // and onSuccess runs before the log line.
                        if (document != null && document.exists()) {
                            onSuccess(true)
                            Log.d(TAG, "DocumentSnapshot data: " + document.data!!)
                        } else {
                            onSuccess(false)
                            Log.d(TAG, "No such document")
                        }
                    } else {
                        Log.d(TAG, "get failed with ", it.exception)
                    }
                }
    }

    fun updateProfile(profile: Profile) {
        // Without a signed-in user there is no document to write, as in isExistProfile.
        if (getUId().isEmpty()) return
        // A set without merge options replaces the whole document, so stored fields absent from
        // Profile are dropped; success and failure are only logged.
        val db = FirebaseFirestore.getInstance()

        // Write the profile under the current user's id
        db.collection("profiles").document(getUId())
                .set(profile)
                .addOnSuccessListener {
                    Log.d(TAG, "DocumentSnapshot successfully written!") }
                .addOnFailureListener { e ->
                    Log.w(TAG, "Error writing document", e)
                }


    }

    class Factory(private val mApplication: Application, private val mProfileItemId: Int) : ViewModelProvider.NewInstanceFactory() {

        /**
         * Ignores modelClass and returns a ProfileViewModel, so the unchecked cast holds only when
         * that class is requested.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return ProfileViewModel(mApplication) as T
        }
    }
}
