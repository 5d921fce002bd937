**************************************************************************
*
*  author              : Jane Analyst
*  purpose             : Demand boom in New York: plus 25 percent
*  policy area         : demand
*  keywords            : demand, regional
*
**************************************************************************
b('new-york') = b('new-york') * 1.25 ;
