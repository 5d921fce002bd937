rem Utilities > "clean up result dir" of the example: removes the GDX results below the
rem result folder given as first argument
del /s /q "%~1\*.gdx"
