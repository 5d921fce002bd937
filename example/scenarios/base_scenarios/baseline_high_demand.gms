**************************************************************************
*
*  author              : Example modelling team
*  purpose             : Baseline with 5 percent higher demand everywhere
*
**************************************************************************
$setglobal BASELINE high_demand
b(j) = b(j) * 1.05 ;
