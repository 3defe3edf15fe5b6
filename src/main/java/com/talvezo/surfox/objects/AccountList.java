/*
 * Named list of Account values, giving response conversion a concrete class to target.
 */
package com.talvezo.surfox.objects;

import java.util.ArrayList;

public class AccountList extends ArrayList<Account>
{
	private static final long serialVersionUID = 4111L;	
}
