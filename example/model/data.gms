* ------------------------------------------------------------------------------
*  Example data preparation of the example (tasks "Prepare data" and
*  "Aggregation"). The GUI writes the settings into incgen/data_inc.gms.
* ------------------------------------------------------------------------------
$include 'incgen/data_inc.gms'

$log Data preparation "%runLabel%" for scenario %scenario%
$call test -r "%datdir%/scenario_%scenario%.gdx" && echo "data file %datdir%/scenario_%scenario%.gdx found"

set r "regions of the run" / set.regions /;
display r, p_yield;
