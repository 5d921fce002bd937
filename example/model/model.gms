* ------------------------------------------------------------------------------
*  Example model of the example (task "Base run"). The GUI writes the
*  settings of the task panel into incgen/runInc.gms before each run.
*  With the GAMS stand-in no statement is solved: the dollar controls below run
*  at compile time and copy the scenario data to the result folder.
* ------------------------------------------------------------------------------
$include 'incgen/runInc.gms'

$log Base run "%runLabel%": scenario %scenario%, model size %modelSize%, report %writeReport%
$log Data file: %dataFile%
$call sleep %runSeconds%
$call mkdir -p "%resdir%/base"
$call cp "%datdir%/scenario_%scenario%.gdx" "%resdir%/base/results.gdx"

parameter p_res(*,*) "Results by region and item";
$gdxin "%resdir%/base/results.gdx"
$load p_res
$gdxin
display p_res, p_yield;
