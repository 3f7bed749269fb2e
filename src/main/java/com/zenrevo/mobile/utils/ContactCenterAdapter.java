/*
 * Splits a string of brace-closed records into ContactCenter objects once, at construction, and
 * getList returns them.
 */
package com.zenrevo.mobile.utils;

import android.util.Log;

import com.zenrevo.mobile.data.ContactCenter;

import java.util.ArrayList;

		public class ContactCenterAdapter {
			
			ArrayList<ContactCenter> ccResult= new ArrayList<ContactCenter>();
		
			public ContactCenterAdapter (String result)
			{
				builder(result);
			}
			
			public void builder (String result)
			{			
				String center;
				// Each pass cuts from the start through the first '}' and drops one leading comma;
				// replace removes every copy, so duplicate records yield one entry.
				while (result.contains("}"))
				{
					if (result.charAt(0)==',')
						result = result.replaceFirst(",", "");
	
					center = result.substring(0, result.indexOf("}")+1);
					Log.i("Center",center);
					result = result.replace(center, "");
					ContactCenter cc = new ContactCenter(center);
					ccResult.add(cc);
			    }
			}
					
			public ArrayList<ContactCenter> getList ()
			{
				return ccResult;
			}		
}
