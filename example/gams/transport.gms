**************************************************************************
*
*  author              : Example modelling team
*  purpose             : Small transport model: plants ship cases to markets
*                        at least cost (example for the code documentation)
*  called by           : start file
*
**************************************************************************
$include include/sets.gms
$include include/data.gms
$if exist include/shock.gms $include include/shock.gms

Variables
   x(i,j)  shipment quantities in cases
   z       total transportation costs in thousands of dollars ;

Positive Variable x ;

Equations
   cost       define objective function
   supply(i)  observe supply limit at plant i
   demand(j)  satisfy demand at market j ;

cost ..        z  =e=  sum((i,j), c(i,j)*x(i,j)) ;

supply(i) ..   sum(j, x(i,j))  =l=  a(i) ;

demand(j) ..   sum(i, x(i,j))  =g=  b(j) ;

Model transport / all / ;

Solve transport using lp minimizing z ;

execute_unload 'results.gdx', i, j, a, b, c, d, f, x, z, cost, supply, demand ;
