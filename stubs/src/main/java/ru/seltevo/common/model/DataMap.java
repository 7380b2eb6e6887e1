// Stand-in for the billing host's DataMap (a named-value record handed between server actions and client): only the members the ipn module calls.
package ru.seltevo.common.model;

import java.util.LinkedHashMap;

public class DataMap
	extends LinkedHashMap<String, Object>
{
}
