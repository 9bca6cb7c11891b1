/*
 * Finds network printers by sending a UDP probe to port 3000 and parsing the replies, which carry
 * fields tagged IP:, DEVICENAME: and MAC:. NetsearchDevice runs two probes in turn and merges
 * their results, dropping second-pass replies whose MAC was already seen. Each printer is appended
 * to deviceName[0] as name|ip@, up to printer_num_max entries.
 */
package com.fenneto;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class NETEnum {

    protected Socket mSocket = null;

    public final static int SEARCHTIOMEOUT = 8000;
    public final static int printer_num_max = 20;

    public NETEnum()
    {

    }

    /**
     * Returns the merged count, never above printer_num_max; every first-pass result is listed,
     * and only second-pass results that match no first-pass MAC are added.
     */
    public int NetsearchDevice(String[] deviceName)
    {
        int prt_num1 = 0;
        int prt_num2 = 0;
        int prt_num = 0;
        int i =0,k=0;
        boolean flag = false;
        SearchPortInfo[] temp_port_info1 = new SearchPortInfo[printer_num_max];
        SearchPortInfo[] temp_port_info2 = new SearchPortInfo[printer_num_max];
        String temp_macadd = null;

        // Every slot needs an object because searchPort fills in replies through setters on the
        // existing elements.
        for(i =0;i<printer_num_max;i++)
        {
            temp_port_info1[i] = new SearchPortInfo();
            temp_port_info2[i] = new SearchPortInfo();
        }

        prt_num1 = searchPort(temp_port_info1,printer_num_max,1);
        prt_num2 = searchPort(temp_port_info2,printer_num_max,2);
        prt_num = prt_num1;
        for(i=0;i<prt_num;i++)
        {
            deviceName[0] += temp_port_info1[i].GetPrtName()+"|"+temp_port_info1[i].GetIPAddress()+"@";

        }

        // A full first pass leaves no room, so second-pass results are ignored.
        if(prt_num >= printer_num_max)
        {
            return prt_num;
        }

        for(i=0;i<prt_num2;i++)
        {
            flag = false;

            for(k=0;k<prt_num;k++)
            {
                temp_macadd = temp_port_info1[k].GetMACAddress();
                // A first-pass entry without a MAC never counts as a match.
                flag = temp_macadd != null && temp_macadd.equals(temp_port_info2[i].GetMACAddress());
                if(flag)
                {
                    break;
                }
            }
            if(!flag)
            {
                prt_num ++;
                deviceName[0] += temp_port_info2[i].GetPrtName()+"|"+temp_port_info2[i].GetIPAddress()+"@";
                if(prt_num >= printer_num_max)
                {
                    return prt_num;
                }
            }
        }

        return prt_num;
    }

    /**
     * synchronized keeps concurrent searches on the same object from overlapping. Returns how many
     * distinct replies were stored, or 0 if the socket cannot be created, the probe cannot be
     * sent, or netSegmentSupp is neither 1 nor 2.
     */
    private synchronized int searchPort(SearchPortInfo[] port_info,int printer_num_max,int netSegmentSupp)
    {
        int prt_num = 0,i = 0;
        DatagramSocket sendSocket = null;
        boolean flag = false;
        String mes = null;
        String temp_macadd = null;

        try
        {
            sendSocket = new DatagramSocket();
        }catch(SocketException e3)
        {
            e3.printStackTrace();
            return 0;
        }
        if(netSegmentSupp == 1)
        {
            mes = "BG";
        }else if(netSegmentSupp == 2)
        {
            mes = "B[]G";
        }else
        {
            return 0;
        }

        byte[] buf = mes.getBytes();
        int port = 3000;
        InetAddress ip = null;
        // Defaults to the limited broadcast address; the system property possdk.search.address can
        // point the probe at another host or network.
        String ip_str = System.getProperty("possdk.search.address", "255.255.255.255");
        try
        {

            ip = InetAddress.getByName(ip_str);

        }catch(UnknownHostException e2){
            e2.printStackTrace();
        }

        DatagramPacket sendPacket = new DatagramPacket(buf, buf.length, ip, port);

        try{
            sendSocket.send(sendPacket);
        }catch(IOException e)
        {
            e.printStackTrace();
            sendSocket.close();
            return 0;
        }

        byte[] getBuf = new byte[1024];
        DatagramPacket getPacket = new DatagramPacket(getBuf, getBuf.length);

       // 设置 超时参数 3000 ms
        try {
            // Each receive waits up to 3000 ms, and the timeout that follows the last reply ends
            // the loop, which is how a search normally finishes.
            sendSocket.setSoTimeout(3000);
        }catch (SocketException e)
        {
            e.printStackTrace();
            sendSocket.close();
            return 0;
        }

        do {
            try
            {
                sendSocket.receive(getPacket);
            }catch(IOException e)
            {
                e.printStackTrace();
                break;
            }

            if (getPacket.getLength() != 0) {
                String backMes = new String(getBuf, 0, getPacket.getLength());

                char [] temp_mes = backMes.toCharArray();
                int Ipos_bg = 0;
                if(backMes.length() < 1)
                    break;
                port_info[prt_num].SetAllinfo(backMes);

                // Each field runs from just after its tag to the next ';'; a missing tag or a
                // missing ';' leaves that field unset. Example: DEVICENAME:P1; gives the name P1,
                // taken after the 11-character tag.
                Ipos_bg = backMes.indexOf("IP:");
                for(i=Ipos_bg;Ipos_bg >= 0 && i<temp_mes.length;i++)
                {
                    if(temp_mes[i] == ';')
                    {
                        port_info[prt_num].SetIPAddress(backMes.substring(Ipos_bg+3, i));
                        break;
                    }
                }
                Ipos_bg = backMes.indexOf("DEVICENAME:");
                for(i=Ipos_bg;Ipos_bg >= 0 && i<temp_mes.length;i++)
                {
                    if(temp_mes[i] == ';')
                    {
                        port_info[prt_num].SetPrtName(backMes.substring(Ipos_bg + 11, i));
                        break;
                    }
                }
                Ipos_bg = backMes.indexOf("MAC:");
                for(i=Ipos_bg;Ipos_bg >= 0 && i<temp_mes.length;i++)
                {
                    if(temp_mes[i] == ';')
                    {
                        port_info[prt_num].SetMACAddress(backMes.substring(Ipos_bg + 4, i));
                        break;
                    }
                }
                // The cap is checked before the duplicate check, so the reply that reaches
                // printer_num_max is kept without being compared.
                prt_num ++;
                if(prt_num>=printer_num_max)
                    break;

                // 收到重复的 MAC 时停止接收
                for(i=0;i<(prt_num-1);i++)
                {
                    temp_macadd = port_info[i].GetMACAddress();
                    flag = temp_macadd != null && temp_macadd.equals(port_info[prt_num-1].GetMACAddress());
                    if(flag)
                    {
                        // A reply that repeats an earlier MAC is taken off the count, and because
                        // flag stays true the do-while ends, so the first repeat stops the search.
                        prt_num --;
                        break;
                    }
                }
            } else {
                break;
            }
        } while (!flag);

        sendSocket.close();
        return prt_num;
    }
}
