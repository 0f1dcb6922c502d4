/*
 * Checks the country table that the database seeds, and its number-to-country lookup, against a
 * fresh database in each test. Each lookup returns a row _id, which is turned into a name by a
 * direct query on teo_countries.
 */
package lt.ixvelia.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lt.ixvelia.glober.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class CallDatabaseTest {

  private CallDatabase db;

  @Before
  public void setUp() throws Exception {
    db = AppTestSupport.resetDatabase();
  }

  /**
   * Reads the country column of the row with the given _id. The result of moveToFirst is not
   * checked, so an id with no row makes getString fail rather than return null.
   */
  private String countryName(int id) {
    Cursor c = db.getReadableDatabase().rawQuery(
        "SELECT country FROM teo_countries WHERE _id = ?", new String[]{String.valueOf(id)});
    c.moveToFirst();
    String name = c.getString(0);
    c.close();
    return name;
  }

  @Test
  public void seedHoldsEveryCountryAndLongestPrefixWins() {
    Cursor c = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM teo_countries", null);
    c.moveToFirst();
    // More than 200 seeded rows means the whole seed ran, not just the prefixes used below.
    assertTrue(c.getInt(0) > 200);
    c.close();

    // The "+49" and "0049" forms resolve alike. "+1876..." resolving to Jamaika rather than to the
    // shorter "+1" row shows that the longest matching prefix wins.
    assertEquals("Vokietija", countryName(db.getCountryForNumber("+4930123456")));
    assertEquals("Vokietija", countryName(db.getCountryForNumber("004930123456")));
    assertEquals("Jamaika", countryName(db.getCountryForNumber("+18765551234")));
    assertEquals("Jungtinės Amerikos Valstijos", countryName(db.getCountryForNumber("+12125551234")));
  }

  @Test
  public void localAndUnknownNumbersHaveNoCountry() {
    // A number with neither "+" nor "00", and one whose prefix has no row, both give -1.
    assertEquals(-1, db.getCountryForNumber("861234567"));
    assertEquals(-1, db.getCountryForNumber("+999123456"));
  }
}
