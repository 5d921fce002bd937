**************************************************************************
*
*  author              : Example modelling team
*  purpose             : Freight rate up from 90 to 110 dollars per case and thousand miles
*  policy area         : costs
*  keywords            : freight, fuel prices
*
**************************************************************************
f = 110 ;
