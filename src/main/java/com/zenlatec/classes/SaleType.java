package com.zenlatec.classes;

public class SaleType
{
	private int SaleTypeID;
	private double Quantity;
	private double Price; 
	
	public SaleType(int SaleTypeID_P, double QTY_P, double Price_P)
	{
		SaleTypeID=SaleTypeID_P;
		Quantity=QTY_P;
		Price=Price_P;
		
		AssignSaleType();
	}
	
	//Adjusts the signs of Quantity and Price to match the sale type
	private void AssignSaleType()
	{
		switch (SaleTypeID)
		{
			case 1:
			{
				if (Quantity<0) { Quantity=Quantity * -1 ; }
				if (Price<0) { Price=Price * -1 ; }
				break;
			}
			
			case 2:
			{
				if (Quantity<0) { Quantity=Quantity * -1 ; }
				Price=0;
				break;
			}
			case 3:
			{
				if (Quantity<0) { Quantity=Quantity * -1 ; }
				if (Price>0) { Price=Price * -1 ; }
				break;
			}
			case 4:
			{
				if (Price<0) { Price=Price * -1 ; }	
				if (Quantity>0) { Quantity=Quantity * -1 ; }
				break;
			}
		}
	}
	
	public int CalculateSaleTypeID(double Qty, double Price)
	{		
		if ((Qty>0) && (Price>0)) { return 1; }  //SALE
		else if (Price==0) { return 2; }         //SAMPLE OR BOTTLE REFUND
		else if ((Qty>0) && (Price<0)) { return 3; }  //OVERDUE CREDIT
		else if ((Qty<0) && (Price>0))   //PREPAY CREDIT
		{			
			return 4;			
		}	
		else { return 0; } //Unknown TYPE!
	}

}
