/*
 * Holds four strings about one found port, namely a combined info text, a printer name, an IP
 * address and a MAC address, each stored and returned as given through its own setter and getter.
 */
package com.fenneto;

public class SearchPortInfo {
    private String Allinfo;
    private String Prt_name;
    private String IP_address;
    private String MAC_address;

     public void SetAllinfo(String all_info)
	{
	  this.Allinfo = all_info;
	}
	public void SetPrtName(String prt_name)
	{
	  this.Prt_name = prt_name;
	}
	public void SetIPAddress(String ip_add)
	{
	  this.IP_address = ip_add;
	}
     public void SetMACAddress(String mac_add)
	{
	  this.MAC_address = mac_add;
	}
	public String GetAllinfo()
	{
	  return this.Allinfo;
	}
	public String GetPrtName()
	{
	  return this.Prt_name;
	}
	public String GetIPAddress()
	{
	  return this.IP_address;
	}
     public String GetMACAddress()
	{
	  return this.MAC_address;
	} 
}
