/*
 * Static lookups that translate between city codes, city names, province names, telephone codes
 * and county lists, over the tables held in CityInfoEx. Every code-based query first passes the
 * code through CityConv. It then scans the city table for an entry whose id matches, using
 * FindCity. The province comes from the matched entry's code divided by 100. Name-based queries
 * compare strings exactly with equals: first the main city table, then the extended city table,
 * and for CityNameToCitWid finally the county table. Each method reports a miss in its own way, as
 * null, -1, 0 or an empty string.
 */
package gxt.common;

import java.util.ArrayList;

public final class CityManage
{
    /**
     * Built once when the class is first loaded, from the province table as it stands at that
     * moment; each later call to ProvinceList builds a fresh array.
     */
    public static final String[] provincelist = ProvinceList();

    public static String CityCodeToCityName(int CityCode)
    {
        // Negative codes give null without any search, and unknown codes also give null through
        // GetCityName.
        return CityCode < 0 ? null : GetCityName(CityCode);
    }

    public static String CityCodeToProvinceCityName(int CityCode, String splist)
    {
        int ind = FindCity(CityCode);
        // The province is taken from the matched city's code field, not from the argument: code /
        // 100 is the province id, so a code of 1234 looks up province 12. A null separator joins
        // the two names directly. An unknown province contributes an empty string, because
        // GetProvinceName returns "" on a miss.
        return ind < 0 ? null : (splist == null ? (GetProvinceName(CityInfoEx.gcCitys[ind].code / 100) + CityInfoEx.gcCitys[ind].name) : (GetProvinceName(CityInfoEx.gcCitys[ind].code / 100) + splist + CityInfoEx.gcCitys[ind].name));
    }

    public static String CityCodeToProvinceName(int CityCode)
    {
        // An unknown city gives -1 from GetCityProvinceID, which FindProvince rejects, so the
        // result is "" rather than null.
        return GetProvinceName(GetCityProvinceID(CityCode));
    }

    public static int CityCodeToTelCode(int id)
    {
        // Negative and unknown codes both give 0.
        return id < 0 ? 0 : GetCityTelCode(id);
    }

    /**
     * Rewrites a fixed set of codes to other codes before any city search, so several inputs can
     * resolve to one table entry; any code not listed is returned unchanged. FindCity applies it,
     * so every code-based public lookup sees the remapped value.
     */
    private static int CityConv(int id)
    {
        switch (id)
        {
            case 40047:
            case 45065:
                return 40042;
            case 45105:
                return 40333;
            case 45119:
            case 45118:
                return 40138;
            case 45117:
            case 45116:
                return 40126;
            case 45123:
            case 45114:
                return 40088;
            case 45113:
                return 40018;
            case 45139:
                return 40010;
            case 45106:
                return 40125;
            case 45120:
                return 40037;
            case 45136:
                return 40141;
            case 45107:
                return 40135;
            case 40139:
                return 40137;
            case 45137:
                return 40067;
            case 45138:
                return 40006;
            case 45135:
                return 40065;
            case 45124:
                return 40027;
            case 45108:
                return 40012;
        }
        return id;
    }

    public static ArrayList<String> CityList(String Provie)
    {
        // A city belongs to the province when its code divided by 100 equals the province id. The
        // list keeps table order and may be empty, while an unknown, null or empty province name
        // gives null.
        int k = FindProvince(Provie);
        if (k >= 0)
        {
            int id = CityInfoEx.gcProvinces[k].id;
            CityInfoEx.CityInformation[] gcitys = CityInfoEx.getCitys();
            ArrayList<String> rlist = new ArrayList<String>();
            for (int i = 0; i < gcitys.length; i++)
            {
                CityInfoEx.CityInformation ct = gcitys[i];
                if (ct.code / 100 == id) rlist.add(ct.name);
            }
            return rlist;
        }
        return null;
    }

    public static int CityNameToCitWid(String CityName)
    {
        int ret = -1;
        // Null or empty names give -1 without searching.
        if ((CityName == null) || (CityName.length() == 0)) ret = -1;
        else
        {
            // The returned array is discarded; this call comes before the direct reads of gcCitys
            // and mcCitysEx below.
            CityInfoEx.getCitys();
            // Search order decides the result for a name held in more than one table: main cities
            // first, then extended cities, then counties, and the first match wins.
            int k = FindCityIndexByCityName(CityName);
            if (k < 0)
            {
                k = FindCityExIndexByCityName(CityName);
                if (k < 0)
                {
                    k = FindCountyIndexByCityName(CityName);
                    if (k >= 0)
                    {
                        ret = CityInfoEx.getMcCountys()[k].wid;
                    }
                }
                else ret = CityInfoEx.mcCitysEx[k].wid;

            }
            else ret = CityInfoEx.gcCitys[k].wid;
        }
        return ret;
    }

    public static int CityNameToCityCode(String CityName)
    {
        // Unlike CityNameToCitWid, this does not consult the county table, so a county name gives
        // -1.
        return ((CityName == null) || (CityName.length() == 0)) ? -1 : FindCityIdByCityName(CityName);
    }

    public static ArrayList<String> CountysList(String City)
    {
        // Counties are matched on their id field equalling the city id found from the name. An
        // unknown city gives null, and a known city with no counties gives an empty list.
        int id = FindCityIdByCityName(City);
        if (id >= 0)
        {
            ArrayList<String> rlist = new ArrayList<String>();
            CityInfoEx.CountyInformation[] gcitys = CityInfoEx.getMcCountys();
            for (int i = 0; i < gcitys.length; i++)
            {
                if (gcitys[i].id == id)  rlist.add(gcitys[i].name);
            }
            return rlist;
        }
        return null;
    }

    private static int FindCity(int CityCode)
    {
        // Searches the whole city table for the remapped code; the result is an index into the
        // city array, not an id.
        return CityCode < 0 ? -1 : FindCityID(0, CityInfoEx.getCitys().length - 0, CityConv(CityCode));
    }

    private static int FindCityExIndexByCityName(String CityName)
    {
        for (int k = 0; k < CityInfoEx.mcCitysEx.length; k++)
        {
            if (CityName.equals(CityInfoEx.mcCitysEx[k].name)) return k;
        }
        return -1;
    }

    /**
     * Linear scan over the half-open range [minkd, maxkd) that returns the first index whose id
     * matches, or -1.
     */
    private static int FindCityID(int minkd, int maxkd, int NeedID)
    {
        CityInfoEx.CityInformation[] gcitys = CityInfoEx.getCitys();
        for (int i = minkd; i < maxkd; i++)
        {
            if (gcitys[i].id == NeedID) return i;
        }
        return -1;
    }

    private static int FindCityIdByCityName(String CityName)
    {
        CityInfoEx.getCitys();
        int k;
        k = FindCityIndexByCityName(CityName);
        if (k < 0)
        {
            k = FindCityExIndexByCityName(CityName);
            // Only a miss in the main table falls back to the extended table, and a miss in both
            // gives -1.
            return k < 0 ? -1 : CityInfoEx.mcCitysEx[k].id;
        }
        return  CityInfoEx.gcCitys[k].id;
    }

    private static int FindCityIndexByCityName(String CityName)
    {
        for (int k = 0; k < CityInfoEx.gcCitys.length; k++)
        {
            if (CityName.equals(CityInfoEx.gcCitys[k].name)) return k;
        }
        return -1;
    }

    private static int FindCountyIndexByCityName(String CityName)
    {
        CityInfoEx.CountyInformation[] gcitys = CityInfoEx.getMcCountys();
        for (int k = 0; k < gcitys.length; k++)
        {
            if (CityName.equals(gcitys[k].name)) return k;
        }
        return -1;
    }

    private static int FindProvince(int ProvieID)
    {
        return ProvieID < 0 ? -1 : FindProvinceID(0, CityInfoEx.gcProvinces.length, ProvieID);
    }

    private static int FindProvince(String ProvieName)
    {
        if ((ProvieName == null) || (ProvieName.length() == 0)) return -1;
        for (int k = 0; k < CityInfoEx.gcProvinces.length; k++)
        {
            if (ProvieName.equals(CityInfoEx.gcProvinces[k].name)) return k;
        }
        return -1;
    }

    private static int FindProvinceID(int minkd, int maxkd, int NeedID)
    {
        for (int i = minkd; i < maxkd; i++)
        {
            if (CityInfoEx.gcProvinces[i].id == NeedID) return i;
        }
        return -1;
    }

    private static String GetCityName(int CityCode)
    {
        int ct = FindCity(CityCode);
        return ct < 0 ? null : CityInfoEx.gcCitys[ct].name;
    }

    private static int GetCityProvinceID(int CityID)
    {
        int ct = FindCity(CityID);
        return ct < 0 ? -1 : CityInfoEx.gcCitys[ct].code / 100;
    }

    private static int GetCityTelCode(int CityCode)
    {
        int ct = FindCity(CityCode);
        return ct < 0 ? 0 : CityInfoEx.gcCitys[ct].telcode;

    }

    private static String GetProvinceName(int ProvieID)
    {
        int i = FindProvince(ProvieID);
        // A miss gives "", which CityCodeToProvinceCityName then concatenates in place of a
        // province name.
        return i < 0 ? "" : CityInfoEx.gcProvinces[i].name;
    }

    public static String[] ProvinceList()
    {
        int len = CityInfoEx.gcProvinces.length;
        String[] rlist = new String[len];
        for (int i = 0; i < len; i++)
        {
            rlist[i] = CityInfoEx.gcProvinces[i].name;
        }
        return rlist;
    }

    public static int ProvinceNameToID(String ProvName)
    {
        int i = StrToProvinceIndex(ProvName);
        // An unknown, null or empty name gives 0 rather than the -1 used by most lookups here.
        return i < 0 ? 0 : CityInfoEx.gcProvinces[i].id;
    }

    public static int StrToCountyIndex(String CityName)
    {
        // Returns an index into the county array, not a city id, or -1.
        return FindCountyIndexByCityName(CityName);
    }

    public static int StrToProvinceIndex(String ProvName)
    {
        return FindProvince(ProvName);
    }
}
