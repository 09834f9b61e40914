package gxt.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import phb.common.UserInfoRec;

/** CityManage's lookups over the CityInfoEx table. */
public class CityManageTest {

	@Test
	public void tableIsConsistent() {
		Set<Integer> provinces = new HashSet<Integer>();
		for (CityInfoEx.ProvinceInformation p : CityInfoEx.gcProvinces)
			provinces.add(p.id);
		Set<Integer> ids = new HashSet<Integer>();
		Set<String> names = new HashSet<String>();
		for (CityInfoEx.CityInformation c : CityInfoEx.getCitys()) {
			assertTrue(c.name, provinces.contains(c.code / 100));
			assertTrue(c.name, ids.add(c.id) && names.add(c.name));
			assertTrue(c.name, c.wid > 101000000 && c.id != 88888);
			assertFalse(c.name, c.name.endsWith("市") || c.name.endsWith("县"));
		}
		for (CityInfoEx.CountyInformation k : CityInfoEx.getMcCountys())
			assertTrue(k.name, ids.contains(k.id) && k.wid > 0);
		assertEquals(CityInfoEx.gcProvinces.length, CityManage.provincelist.length);
	}

	@Test
	public void namesCodesProvincesAndWeather() {
		int gz = CityManage.CityNameToCityCode("广州");
		assertEquals("广州", CityManage.CityCodeToCityName(gz));
		assertEquals("广东", CityManage.CityCodeToProvinceName(gz));
		assertEquals("广东-广州", CityManage.CityCodeToProvinceCityName(gz, "-"));
		assertEquals(20, CityManage.CityCodeToTelCode(gz));
		assertEquals(101280101, CityManage.CityNameToCitWid("广州"));
		assertTrue(CityManage.CityList("广东").contains("深圳"));
		assertEquals(44, CityManage.ProvinceNameToID("广东"));

		// A former name finds the renamed city; a county gives its weather id but no city code.
		assertEquals(CityManage.CityNameToCityCode("襄阳"), CityManage.CityNameToCityCode("襄樊"));
		assertEquals(101010200, CityManage.CityNameToCitWid("海淀"));
		assertEquals(-1, CityManage.CityNameToCityCode("海淀"));
		assertTrue(CityManage.CountysList("北京").contains("海淀"));

		// 88888 is the unknown city.
		assertNull(CityManage.CityCodeToCityName(88888));
		assertEquals("", CityManage.CityCodeToProvinceName(88888));

		// A user's city reads "province-city", a municipality only once.
		UserInfoRec info = new UserInfoRec();
		info.CityCode = gz;
		assertEquals("广东-广州", info.getCityName());
		info.CityCode = CityManage.CityNameToCityCode("北京");
		assertEquals("北京", info.getCityName());
	}
}
