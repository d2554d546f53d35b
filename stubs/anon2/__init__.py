# Stand-in package for the local AI engine of Anon2 Desktop (see anon2_python_job.py).
