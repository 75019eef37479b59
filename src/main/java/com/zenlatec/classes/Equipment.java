/*
 * Plain data holder for one equipment item; its specifications are string key/value pairs and are
 * null until assigned.
 */
package com.zenlatec.classes;

import java.util.Map;

public class Equipment {
	public int Equip_ID;
	public int EquipmentTypeID;
	public String EquipmentNo;
	public String Equip_Desc;
	public String Barcode;
	public float Rental_Rate;
	public String SerialNo;
	public String EquipmentLocationDescription;
	public String Notes;
	public String Manufacturer;
	public String Model;
	public Map<String, String> EquipmentSpecs;
}
