**************************************************************************
*
*  author              : Example modelling team
*  purpose             : Raise the demand of every market by 10 percent
*  policy area         : demand
*  keywords            : demand, shock
*
**************************************************************************
b(j) = b(j) * 1.1 ;
