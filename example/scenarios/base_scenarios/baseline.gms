**************************************************************************
*
*  author              : Example modelling team
*  purpose             : Baseline: the data of include/data.gms unchanged
*
**************************************************************************
$setglobal BASELINE baseline
