/*
 * Checks that RJPPKeyDisplyData turns the sizes in PPKgetKeyBasic into two-decimal strings. It
 * also checks that it lists only the entries of PPKgetKeyDetail that exist and are not
 * preinstalled.
 */
package lanvivan.client.ppkey;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import lanvivan.serverux.dataimpl.PPKget1PPInfo;
import lanvivan.serverux.dataimpl.PPKgetKeyBasic;
import lanvivan.serverux.dataimpl.PPKgetKeyDetail;

import org.junit.Test;

/**
 * The key data shows the capacities in TB and lists the regularly installed products.
 */
public class RJPPKeyDisplyDataTest {

	@Test
	public void showsCapacitiesAndInstalledProducts() {
		PPKgetKeyBasic basic = new PPKgetKeyBasic();
		// 1536 becomes "1.50" (1536/1024); a size of 1 shows as "0.01", not "0.00", and the unset
		// open size shows as "0.00".
		basic.lLDEVSize = 1536;
		basic.lMFSize = 1;
		basic.strPluginVersion = "1.0";
		PPKgetKeyDetail detail = new PPKgetKeyDetail();
		// The null entry and the one with nPreInstall 1 are both skipped, so only "Copy" is
		// listed.
		detail.ppkget1ppinfo = new PPKget1PPInfo[] {product("Copy", 0), null, product("Preinstalled", 1)};
		RJPPKeyDisplyData data = new RJPPKeyDisplyData(null, basic, detail);
		assertEquals("1.50", data.m_strDeviceEquipped);
		assertEquals("0.01", data.m_strMFVolume);
		assertEquals("0.00", data.m_strOpenVolume);
		assertEquals(1, data.m_PPInfoList.size());
		assertEquals("Copy", ((RJPPKeyInfoClass) data.m_PPInfoList.get(0)).m_strPPName);
	}

	private static PPKget1PPInfo product(String name, int preInstall) {
		PPKget1PPInfo info = new PPKget1PPInfo();
		info.strPPName = name;
		info.nPreInstall = preInstall;
		// Empty lists rather than nulls, so the constructor has lists to read.
		info.strRelPpName = new ArrayList();
		info.licenseCounter = new ArrayList();
		info.portableLicenseList = new ArrayList();
		return info;
	}
}
