**************************************************************************
*
*  author              : Jane Analyst
*  purpose             : Example of a stored scenario: freight increase with Seattle expansion
*  called by           : transport.gms
*
**************************************************************************
*
$setglobal SCENDES freight increase with Seattle expansion
*
*  Baseline scenario
*
$include base_scenarios/baseline.gms
*
*  Category : costs
*
$include costs/freight_increase.gms
*
*  Category : capacities
*
$include capacities/seattle_expansion.gms
