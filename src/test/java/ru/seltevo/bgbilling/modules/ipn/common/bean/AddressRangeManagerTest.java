/*
 * Database tests of address range storage and conflict checks for module 1, using the connection
 * and table cleaning from DBTestBase. setUp empties the range, range source and interface tables,
 * recreates contracts 100 and 102, and adds three interfaces: source 1 and source 2 each have
 * interface 1 in zone 7, and source 3 has interface 4 in the built-in zone -2. The first test
 * stores ranges and shows which overlaps checkAddress reports, by contract title, under changing
 * ports, addresses, dates and zones. The second test walks through the messages of
 * AddressRange.checkAddressRange.
 */
package ru.seltevo.bgbilling.modules.ipn.common.bean;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import seltevo.billing.server.ipn.DBTestBase;
import seltevo.billing.server.ipn.bean.Iface;
import seltevo.billing.server.ipn.bean.IfaceManager;
import seltevo.billing.server.ipn.bean.RangeIface;
import seltevo.billing.server.ipn.bean.RangeIfaceManager;

public class AddressRangeManagerTest extends DBTestBase
{
    /**
     * Addresses are handled as unsigned 32-bit numbers: 10 × 16777216 = 167772160.
     */
    private static final long NET_0 = 167772160L; // 10.0.0.0

    @Before
    public void setUp() throws Exception
    {
        // The _1 suffix is the module id, matching the managers built with mid 1.
        clean("ipn_user_range_1", "ipn_user_source_1", "ipn_iface_1");
        // Deleting before inserting keeps the fixed ids from clashing with rows left over from an
        // earlier run.
        con.createStatement().executeUpdate("DELETE FROM contract WHERE id IN (100, 102)");
        con.createStatement().executeUpdate("INSERT INTO contract (id, title) VALUES (100, 'Д-100'), (102, 'Д-102')");
        IfaceManager im = new IfaceManager(con, 1);
        // Each triple is source id, interface number and zone id.
        int[][] ifaces = { { 1, 1, 7 }, { 2, 1, 7 }, { 3, 4, -2 } };
        for (int[] i : ifaces)
        {
            Iface iface = new Iface();
            iface.setSourceId(i[0]);
            iface.setNumber(i[1]);
            iface.setTitle("if" + i[1]);
            iface.setZoneId(i[2]);
            im.updateIface(iface);
        }
    }

    @After
    public void tearDown() throws Exception
    {
        con.createStatement().executeUpdate("DELETE FROM contract WHERE id IN (100, 102)");
    }

    /**
     * Builds an unsaved range for the full port range 0..65535. In these tests a null date2 is the
     * open end of the period.
     */
    private AddressRange range(int cid, long addr1, long addr2, Calendar date1, Calendar date2)
    {
        AddressRange ar = new AddressRange();
        ar.setContractID(cid);
        ar.setAddr1(addr1);
        ar.setAddr2(addr2);
        ar.setPort1(0);
        ar.setPort2(65535);
        ar.setDate1(date1);
        ar.setDate2(date2);
        return ar;
    }

    private AddressRange store(AddressRange ar, int sourceId, int iface)
    {
        // Saving with "new" gives ar its database id, which the interface link below relies on.
        new AddressRangeManager(con, 1).updateAddressRangeInfo("new", ar);
        RangeIface ri = new RangeIface();
        ri.setRangeId(ar.getID());
        ri.setSourceId(sourceId);
        ri.setIfaceId(iface);
        // The hash is made before the link is saved.
        ri.makeHash();
        new RangeIfaceManager(con, 1).updateAddressRangeIfaces(ar.getID(), Arrays.asList(ri));
        return ar;
    }

    @Test
    public void contractRangesWithZoneConflicts() throws Exception
    {
        AddressRangeManager man = new AddressRangeManager(con, 1);
        // Range a: contract 100, 10.0.0.0..10.0.0.255, source 1 interface 1, which is zone 7.
        AddressRange a = store(range(100, NET_0, NET_0 + 255, new GregorianCalendar(2020, 0, 1), null), 1, 1);
        // Contract 102, 10.0.3.232..10.0.3.242, source 3 interface 4, which is zone -2.
        store(range(102, NET_0 + 1000, NET_0 + 1010, new GregorianCalendar(2020, 0, 1), null), 3, 4);
        assertEquals(NET_0 + 255, man.getContractAddressRange(100).get(0).getAddr2());

        // same zone on another source conflicts; the range itself does not
        AddressRange b = range(101, NET_0 + 128, NET_0 + 300, new GregorianCalendar(2021, 0, 1), null);
        // The arguments after the range are zone, source and interface. b on source 2 shares
        // addresses 10.0.0.128..255 with a in zone 7, so the title of contract 100 comes back.
        assertEquals("Д-100", man.checkAddress("new", b, 7, 2, 1));
        // Checked under its own id, range a is not reported against itself, and an empty result
        // means no conflict.
        assertEquals("", man.checkAddress(String.valueOf(a.getID()), a, 7, 1, 1));

        // other ports, other addresses, or periods that only touch: no conflict
        b.setPort1(80);
        // Ports 80..65535 still overlap a's 0..65535.
        assertEquals("Д-100", man.checkAddress("new", b, 7, 2, 1));
        b.setAddr1(NET_0 + 256);
        assertEquals("", man.checkAddress("new", b, 7, 2, 1));
        b.setAddr1(NET_0);
        // a now ends on the day b begins, and the next check finds no conflict.
        a.setDate2(new GregorianCalendar(2021, 0, 1));
        man.updateAddressRangeInfo(String.valueOf(a.getID()), a);
        assertEquals("", man.checkAddress("new", b, 7, 2, 1));

        // an own zone (-2) is checked by source and interface only
        b.setAddr2(NET_0 + 2000);
        assertEquals("Д-102", man.checkAddress("new", b, -2, 3, 4));
        // The same addresses on source 2 interface 1 give no conflict, because in zone -2 only
        // ranges on the same source and interface are compared.
        assertEquals("", man.checkAddress("new", b, -2, 2, 1));

        man.deleteContractAddressRange(a.getID());
        assertTrue(man.getContractAddressRange(100).isEmpty());
    }

    @Test
    public void rangeValidation() throws Exception
    {
        // addr1 lies above addr2 and no mask is set.
        AddressRange ar = range(1, NET_0 + 10, NET_0, new GregorianCalendar(2020, 0, 1), null);
        assertEquals("Некорректно указан диапазон адресов", ar.checkAddressRange());
        ar.setMask(33);
        assertEquals("Некорректно указана маска", ar.checkAddressRange());
        // With a valid mask of 24 the reversed addresses no longer give an error.
        ar.setMask(24);
        assertNull(ar.checkAddressRange());
        // 70000 is above the port limit of 65535.
        ar.setPort2(70000);
        assertEquals("Неверный диапазон портов", ar.checkAddressRange());
        ar.setPort2(0);
        // Ports 0..0 pass, so the dates are checked next: a 2019 end before a 2020 start.
        ar.setDate2(new GregorianCalendar(2019, 0, 1));
        assertEquals("Неверные даты", ar.checkAddressRange());
    }
}
