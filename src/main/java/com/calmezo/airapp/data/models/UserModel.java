package com.calmezo.airapp.data.models;

import android.content.Context;

import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;

public class UserModel
{
	//Public Methods for UserModel
	public static void DeleteAccount(Context context) throws ParseException {
		//CloudCode Parse.com
		HashMap<String,Object> params = new HashMap<String,Object>();
		// This is a blocking call to the deleteAccount cloud function with no parameters. Errors
		// are passed back to the caller.
		ParseCloud.callFunction("deleteAccount", params);
	}
}
