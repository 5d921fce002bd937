**************************************************************************
*
*  author              : Example modelling team
*  purpose             : Capacity of the Seattle plant expanded to 450 cases
*  policy area         : capacities
*  keywords            : capacity, investment
*
**************************************************************************
a('seattle') = 450 ;
