/*
 * Opens or creates restaurant.db through SQLiteOpenHelper, which calls onCreate for a new database
 * and onUpgrade when the stored version is below DATABASE_VERSION. Both callbacks load a named SQL
 * script through FileHelper.importSql, using the Context kept at construction. The upgrade path
 * also writes one fixed HTML receipt template row after its script has run.
 */
package com.caldetro.tgexpress.contentprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.caldetro.tgexpress.util.FileHelper;

public class RestaurantOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "restaurant.db";
    /**
     * Raising this number is what makes SQLiteOpenHelper run onUpgrade on an existing database; a
     * fresh database goes through onCreate instead.
     */
    private static final int DATABASE_VERSION = 1;

    // Receipt template
    private static final String INSERT_INTO_TEMPLATE = "INSERT INTO template(i_template_id, c_template_name, c_template_body) VALUES(1,'Restaurant Copy','<!DOCTYPE html><html><head>    <title>Online Order</title></head><style type =\"text/css\" >body table tr td{     font-family : Segoe UI, Trebuchet MS, Tahoma ; font-size :small ;}th{ font-family : Segoe UI, Trebuchet MS, Tahoma ;}.itemName{    padding-left:20px;}.itemNameHeader{    font-weight : bold; }table.itemTable {     font-family : Segoe UI, Trebuchet MS, Tahoma ;}table.itemTable td {     font-family : Segoe UI, Trebuchet MS, Tahoma ;}.itemRow{     border-bottom :solid 1px gray;}.itemTotal{     padding-left: 500px;     font-weight :bold ;}.itemHR{    border-top:solid 1px gray;}</style><body><table width=\"900px\">    <tr>        <td align =\"left\" rowspan =\"2\">            {IMG:000:001}        </td>        <td align = \"right\"  valign =\"bottom\">            Order No. {MC:000:001}        </td>    </tr>    <tr>        <td align=\"right\"  valign =\"top\">{MC:000:002}</td>    </tr>    <tr>        <td align=\"center\" colspan =\"2\"><hr /></td>    </tr>    <tr>        <th colspan =\"2\" align =\"center\">Order Information</th>    </tr>    <tr>        <td colspan =\"2\" align =\"left\">{MC:000:003}</td>    </tr>    <tr>        <td colspan =\"2\" align =\"left\">{MC:000:004}</td>    </tr>    <tr>        <td colspan =\"2\" align =\"left\">{MC:000:005}</td>    </tr>    <tr>        <td align=\"center\" colspan =\"2\"><hr /></td>    </tr>        <tr>        <th colspan =\"2\" align =\"left\">Customer Information</th>    </tr>       <tr>        <td align =\"left\">            <table>                <tr>                    <td align=\"left\" >Customer Name:</td>                    <td align=\"left\" >{MC:000:006}</td>                </tr>                <tr>                    <td align=\"left\" >Telephone No.:</td>                    <td align=\"left\" >{MC:000:007}</td>                </tr>                <tr>                    <td align=\"left\" >Type:</td>                    <td align=\"left\" >{MC:000:008}</td>                </tr>                <tr>                    <td align=\"left\" >Address:</td>                    <td align=\"left\" >{MC:000:009}</td>                </tr>                <tr>                    <td align=\"left\" >Suite/Apt No.:</td>                    <td align=\"left\" >{MC:000:010}</td>                </tr>                <tr>                    <td align=\"left\" >Zip Code:</td>                    <td align=\"left\" >{MC:000:011}</td>                </tr>                <tr>                    <td align=\"left\" >Comment:</td>                    <td align=\"left\" >{MC:000:012}</td>                </tr>            </table>        </td>        <td align =\"left\" valign =\"top\" width=\"200px\"><h1>{MC:000:101}</h1></td>    </tr>    <tr>        <td align=\"center\" colspan =\"2\"><hr /></td>    </tr>    <tr>        <td align=\"center\" colspan =\"2\">            {MC:000:100}        </td>    </tr>     <tr>        <td align=\"center\" colspan =\"2\"><hr /></td>    </tr>        <tr>        <th colspan =\"2\" align =\"left\">Payment Information</th>    </tr>     <tr>        <td colspan = \"2\">            {MC:000:013}        </td>    </tr>     <tr>        <td align=\"center\" colspan =\"2\"><hr /></td>    </tr>     <tr>        <td>            <table>                <th align =\"left\" valign =\"top\">Instruction</th>                <td> -Please keep this copy as your record<br />                        -The range of delivery time should be about 45-60 minutes<br />                        -Please contact customer directly from above phone number about any problem which                         occur during delivery session.                 </td>            </table>        </td>    </tr>           <tr>        <td align=\"center\" colspan =\"2\"><hr /></td>    </tr>                 <tr>        <td colspan =\"2\" align =\"center\">Confirmation Code is 0225001</td>    </tr>     </table></body></html>')";

    /**
     * Kept because onCreate and onUpgrade run later, when a database is first requested, and need
     * it to load the SQL scripts.
     */
    private Context context;

	public RestaurantOpenHelper(Context context) {
		super(context,DATABASE_NAME , null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs once, when the database has no stored version yet.
		FileHelper.importSql(context, db, "create_restaurant.sql");		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The template insert runs after this script, so it works against the schema the script
		// leaves behind.
		FileHelper.importSql(context, db, "upgrade_restaurant.sql");
		db.execSQL(INSERT_INTO_TEMPLATE);
	}
	
}
