/*
 * Keeps the set of bound user ids in a singleton created on first use. The set is loaded once from
 * shared preferences under the key "binduser" and written back after every add or remove. Both the
 * constructor and saveBindUsers open the preferences with the name and mode taken from Globals.
 * Lookups read only the in-memory set.
 */
package tv.dorvafen.mfstarter.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import tv.dorvafen.mfstarter.utils.Logger;

/**
 * manage the bind users.
 * save to local storage and restore from it. 
 */
public class BindUserManager {

	/**
	 * Created by the first getInstance call.
	 */
	private static BindUserManager instance;
	private HashSet<String> bindUsers;

	@SuppressLint("NewApi")
	private BindUserManager(){
		Context context = Globals.getContext();
		if(context!=null){
			SharedPreferences sp = context.getSharedPreferences(Globals.getServerName(), Globals.getLogLevel());
			// the set held by the preferences must not be modified, so work on a copy
			Set<String> storedUsers = sp.getStringSet("binduser", null);
			if(storedUsers!=null){
				bindUsers = new HashSet<String>(storedUsers);
			}
			// A missing key starts the set empty.
			if(bindUsers==null){
				bindUsers = new HashSet<String>();
			}
			Logger.d("MFLink-BindUserManager","bindUserList:"+bindUsers);
		}
	}
	
	public static BindUserManager getInstance(){
		if(instance==null){
			instance = new BindUserManager();
		}
		return instance;
	}
	
	@SuppressLint("NewApi")
	private void saveBindUsers(){
		Context context = Globals.getContext();
		if(context!=null && bindUsers!=null){
			SharedPreferences sp = context.getSharedPreferences(Globals.getServerName(), Globals.getLogLevel());
			SharedPreferences.Editor editor = sp.edit();
			// A fresh copy is stored, so the preferences never hold the live set that later adds
			// and removes change.
			editor.putStringSet("binduser", new HashSet<String>(bindUsers));
			// commit writes synchronously, so the change is stored before add or remove returns.
			editor.commit();
		}
		
	}
	public void addBindUser(String uId){
		Logger.d("MFLink-BindUserManager","addBindUser:"+uId);
		// Adding an id already in the set leaves the set unchanged but still rewrites the
		// preferences.
		bindUsers.add(uId);
		saveBindUsers();
	}
	
	public void removeBindUser(String uId){
		Logger.d("MFLink-BindUserManager","removeBindUser:"+uId);
		// Removing an unknown id changes nothing but still triggers the save.
		bindUsers.remove(uId);
		saveBindUsers();
	}
	
	public boolean isUserBind(String uId){
		Logger.d("MFLink-BindUserManager","isUserBind:"+uId);
		Logger.d("MFLink-BindUserManager","bindUserList:"+bindUsers);
		return bindUsers.contains(uId);
	}
}
