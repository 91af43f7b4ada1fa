/*
 * Collects data blocks for one page and subpage and serializes them into a page-set request. Each
 * add call stores a block as a Vector of byte arrays (4-byte index, 4-byte mask, then value
 * fields), and getDataBlock concatenates them in insertion order behind a 12-byte head. The page
 * pair must be set through the two-argument constructor or setPageNumber before getDataBlock,
 * which otherwise returns null; clearPageData resets both blocks and pair.
 */
package jalterix.message;

import jalterix.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import tool.Tool;

public class SetPageData {

    public byte[] rc;

    /**
     * One entry per added block, each a Vector whose byte arrays are written back to back.
     */
    ArrayList DataBlock;
    /**
     * -1 means not set; because of the byte cast, a page number of 255 also reads as -1.
     */
    byte Page = -1;
    byte SubPage = -1;

    public SetPageData(int page, int subpage) {
        DataBlock = new ArrayList();
        Page = (byte) page;
        SubPage = (byte) subpage;
    }

    public SetPageData() {
        DataBlock = new ArrayList();
    }

    /**
     * 16-byte block: index, mask, length and value, each 4 bytes.
     */
    public void addDataBlock(long index, long mask, long length, long value) {
        Vector v = new Vector();
        byte[] temp = new byte[4];
        Tool.setValue(temp, index, 0, 4);
        v.add(temp);
        temp = new byte[4];
        Tool.setValue(temp, mask, 0, 4);
        v.add(temp);
        temp = new byte[4];
        Tool.setValue(temp, length, 0, 4);
        v.add(temp);
        temp = new byte[4];
        Tool.setValue(temp, value, 0, 4);
        v.add(temp);
        DataBlock.add(v);
    }

    /**
     * Index, mask, 4-byte character count, then the string bytes; "abc" gives 4 + 4 + 4 + 3 = 15
     * bytes.
     */
    public void addDataBlock(long index, long mask, String value) {
        Vector v = new Vector();
        byte[] temp = new byte[4];
        Tool.setValue(temp, index, 0, 4);
        v.add(temp);
        temp = new byte[4];
        Tool.setValue(temp, mask, 0, 4);
        v.add(temp);

        temp = new byte[4];
        Tool.setValue(temp, value.length(), 0, 4);
        v.add(temp);
        v.add(value.getBytes());
        DataBlock.add(v);
    }

    /**
     * 12-byte block with no length field.
     */
    public void addDataBlock(long index, long mask, long value) {
        Vector v = new Vector();
        byte[] temp = new byte[4];
        Tool.setValue(temp, index, 0, 4);
        v.add(temp);
        temp = new byte[4];
        Tool.setValue(temp, mask, 0, 4);
        v.add(temp);
        temp = new byte[4];
        Tool.setValue(temp, value, 0, 4);
        v.add(temp);
        DataBlock.add(v);
    }

    public void clearPageData() {
        DataBlock.clear();
        Page = -1;
        SubPage = -1;
    }

    public byte[] getDataBlock() {
        if (Page == -1 || SubPage == -1) return null;
        // Allows 32 bytes per block, which covers the 12- and 16-byte blocks.
        byte[] dataTemp = new byte[DataBlock.size() * 8 * 4];
        int p2 = 0;
        for (int i = 0; i < DataBlock.size(); i++) {
            Vector v = (Vector) DataBlock.get(i);
            for (int j = 0; j < v.size(); j++) {
                byte[] temp = (byte[]) v.elementAt(j);
                // A string block longer than 20 bytes needs more than the 32 bytes counted for it.
                if (p2 + temp.length > dataTemp.length)
                    dataTemp = Arrays.copyOf(dataTemp, p2 + temp.length);
                Tool.setValue(dataTemp, temp, p2, temp.length);
                p2 += temp.length;
            }

        }
        // Head: 0x00 0x01 at 0..1, value 2 at 2..3, page at 6, subpage at 7, data length p2 at
        // 8..9, data from 12; one 16-byte block yields a 28-byte array.
        rc = new byte[4 + 8 + p2];
        rc[0] = 0x00;
        rc[1] = 0x01;
        Tool.setValue(rc, 2, 2, 2);
        rc[6] = Page;
        rc[7] = SubPage;
        Tool.setValue(rc, p2, 8, 2);
        Tool.setValue(rc, dataTemp, 12, p2);
        return rc;
    }

    public void setPageNumber(int page, int subpage) {

        Page = (byte) page;
        SubPage = (byte) subpage;
    }

    //更新页数据
    public void updatePageData(Device dtagent) {
        // Only these nine page pairs refresh a page of the device; any other pair does nothing,
        // and exceptions are printed, not passed on.
        try {
            if (Page == 0x00 && SubPage == 0x00)
                dtagent.getPage00().refreshData();
            else if (Page == 0x01 && SubPage == 0x08)
                dtagent.getPage18().refreshData();
            else if (Page == 0x02 && SubPage == 0x01)
                dtagent.getPage21().refreshData();
            else if (Page == 0x03 && SubPage == 0x01)
                dtagent.getPage31().refreshData();
            else if (Page == 0x04 && SubPage == 0x01)
                dtagent.getPage41().refreshData();
            else if (Page == 0x05 && SubPage == 0x01)
                dtagent.getPage51().refreshData();
            else if (Page == 0x05 && SubPage == 0x02)
                dtagent.getPage52().refreshData();
            else if (Page == 0x06 && SubPage == 0x01)
                dtagent.getPage61().refreshData();
            else if (Page == 0x06 && SubPage == 0x02)
                dtagent.getPage62().refreshData();
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }
}
